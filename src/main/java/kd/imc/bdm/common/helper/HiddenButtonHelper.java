package kd.imc.bdm.common.helper;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * @Description 隐藏按钮
 */
public class HiddenButtonHelper {

    /**
     * Hides every control key passed in, whatever the controls are, on the plugin's view.
     */
    public static void hideClose(AbstractFormPlugin plugin, String... keys) {
        plugin.getView().setVisible(Boolean.FALSE, keys);
    }
}
