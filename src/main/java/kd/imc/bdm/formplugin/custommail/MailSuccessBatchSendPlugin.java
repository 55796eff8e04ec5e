/*
 * Shows the mailsendgrouprule field only while mailsendtype is "1" and hides it for any other
 * value, including null, whose string form is "null". The rule runs once when new data is created
 * and again each time mailsendtype changes.
 */
package kd.imc.bdm.formplugin.custommail;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class MailSuccessBatchSendPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        Object mailsendtype = getModel().getValue("mailsendtype");
        setMailSendGroupRuleVisible(this, mailsendtype + "");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Changes to any other property fall to default and leave visibility untouched.
        switch (name) {
            case "mailsendtype":
                Object mailsendtype = getModel().getValue("mailsendtype");
                setMailSendGroupRuleVisible(this, mailsendtype + "");
                break;
            default:
                break;
        }
    }

    /**
     * 设置字段可见不可见
     *
     * @param formPlugin 页面
     * @param mailsendtype 邮件发送方式
     */
    private void setMailSendGroupRuleVisible(AbstractFormPlugin formPlugin, String mailsendtype) {
        if ("1".equals(mailsendtype)) {
            formPlugin.getView().setVisible(Boolean.TRUE, "mailsendgrouprule");
        } else {
            formPlugin.getView().setVisible(Boolean.FALSE, "mailsendgrouprule");
        }
    }
}
