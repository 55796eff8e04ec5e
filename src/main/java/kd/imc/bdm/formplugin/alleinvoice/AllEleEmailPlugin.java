/*
 * Validates the email typed in a small dialog. When the email is non-blank and passes
 * RegexUtil.isEmail, it is returned to the parent form and the dialog closes; otherwise a tip is
 * shown and the dialog stays open.
 */
package kd.imc.bdm.formplugin.alleinvoice;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.util.RegexUtil;

public class AllEleEmailPlugin extends AbstractFormPlugin {

  @Override
  public void registerListener(EventObject e) {
    this.addClickListeners(new String[] {"btnok", "btncancel"});
  }

  @Override
  public void click(EventObject evt) {
    Control control = (Control) evt.getSource();
    String key = control.getKey();
    // Only btnok is handled here; the blank check runs before the format check, so an empty value
    // gets the "required" message instead of the format message.
    if ("btnok".equals(key)) {
      String email = (String)this.getModel().getValue("email");
      if (StringUtils.isBlank(email)) {
        this.getView()
            .showTipNotification(
                ResManager.loadKDString(
                    "邮箱必填",
                    "AllEleEmailPlugin_0", "imc-bdm-formplugin", new Object[0]));
        return;
      }

      if (!RegexUtil.isEmail(email)) {
        this.getView()
            .showTipNotification(
                ResManager.loadKDString(
                    "邮箱格式有误",
                    "AllEleEmailPlugin_1", "imc-bdm-formplugin", new Object[0]));
        return;
      }

      this.getView().returnDataToParent(email);
      this.getView().close();
    }
  }
}
