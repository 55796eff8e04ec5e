/*
 * Copies the "tip" custom parameter from the opener into the form's tip field when new data is
 * created.
 */
package kd.imc.bdm.formplugin.alleinvoice;

import java.util.EventObject;
import java.util.Map;

import kd.bos.form.plugin.AbstractFormPlugin;

public class ShowTipPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        String tip = (String) params.get("tip");
        this.getModel().setValue("tip", tip);
    }
}
