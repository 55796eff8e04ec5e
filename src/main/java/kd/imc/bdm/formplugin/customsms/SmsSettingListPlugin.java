/*
 * Stops the list's add and submit-for-audit buttons before their operations run: the click shows a
 * notice that custom SMS signatures are no longer offered and is then cancelled. Only submit_audit
 * is registered as a click listener here.
 */
package kd.imc.bdm.formplugin.customsms;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * @description: 自定义短信设置-列表插件
 */
public class SmsSettingListPlugin extends AbstractListPlugin {

    private static final String SUBMIT_AUDIT = "submit_audit";
    
    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners(SUBMIT_AUDIT);
    }

    /**
     * 单据点击事件
     *
     * @param evt
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        switch (itemKey) {
        	// btn_add has no body of its own and falls through into the submit_audit branch, so
        	// both keys get the same notice and cancellation.
        	case "btn_add":
                case SUBMIT_AUDIT:
                    getView().showMessage(String.format(ResManager.loadKDString("由于运营商政策原因，星河票据平台不再提供自定义短信签名功能，且已提交审批但未审批通过的数据不再审批。%s为您造成困扰，敬请谅解，感谢您的使用。",
                		    "SmsSettingListPlugin_6", "imc-bdm-formplugin", new Object[0]), System.lineSeparator()));
                    // Cancelling after the message keeps the button's own operation from running.
                    // The %s in the text becomes the platform line separator.
                    evt.setCancel(true);
                break;
            default:
                break;
        }
    }
}
