/*
 * Handles a customs configuration form. Saving the form also stores the chosen remark settings,
 * and a button opens a remark field selection dialog. The dialog receives the currently selected
 * keys, the record id and any earlier selections. When it closes, its result is written into the
 * remarkselectkeys and remarkselectnames fields. The page cache entry under "settingRemark" plus
 * the current org id carries the last returned selection map between openings, so a reopened
 * dialog starts from what the user picked before.
 */
package kd.imc.bdm.formplugin.customsconfig;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.helper.CustomsRemarkHelper;
import kd.imc.bdm.common.util.ViewUtil;

/**
 * 报关配置界面
 *
 **/
public class CustomsConfigFormPlugin extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(CustomsConfigFormPlugin.class);

    private static final String FIELD_SETTING_BTN = "fieldsettingbtn";

    @Override
    public void afterCreateNewData(EventObject e) {

    }


    @Override
    public void registerListener(EventObject e) {
        // Toolbar clicks on tbmain are routed to itemClick, and the field setting button is routed
        // to click.
        this.addItemClickListeners("tbmain");

        this.addClickListeners(FIELD_SETTING_BTN);

    }


    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        switch (control.getKey()) {
            case FIELD_SETTING_BTN:
                // 报关单备注 字段选择面板
                openFieldConfigPage();
                break;
            default:
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "bar_save":
                saveCustomsConfig();
                break;
            default:
                break;
        }
    }

    private void saveCustomsConfig() {
        // The save operation runs first so the record has a primary key, and the helper receives
        // only the ids the operation reports as saved successfully.
        OperationResult result = this.getView().invokeOperation("save");
        List<Object> pkList = result.getSuccessPkIds();
        CustomsRemarkHelper.saveSelectRemarkSetting(this, pkList);
    }


    /**
     * 报关备注字段选择面板
     */
    private void openFieldConfigPage() {

        Map<String, Object> customParam = new HashMap<>();
        Object fields = this.getModel().getValue("remarkselectkeys");
        customParam.put("selectFields", fields);
        // A primary key of 0 is sent as an empty configId string, and any other key is sent as its
        // text.
        if(((Long)this.getView().getModel().getDataEntity().getPkValue()) != 0L){
            Object configId = this.getView().getModel().getDataEntity().getPkValue();
            customParam.put("configId", configId.toString());
        } else {
            customParam.put("configId", "");
        }

        // Selections returned by an earlier dialog on this page for the same org are passed back
        // as setSelectedMap; a blank cache entry passes nothing.
        String cache = this.getPageCache().get("settingRemark"+ RequestContext.get().getOrgId());
        if(StringUtils.isNotBlank(cache)){
            customParam.put("setSelectedMap", cache);
        }
        String tipMsg = ResManager.loadKDString("报关单备注字段选择","CustomsFieldConfigPlugin_25",
                "imc-bdm-formplugin", new Object[]{});
        // The action id given here is the one closedCallBack checks to recognise this dialog's
        // result.
        ViewUtil.openDialog(this, tipMsg, customParam, "bdm_customs_field_config", "bdm_customs_field_config");

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        if (actionId.equals("bdm_customs_field_config")) {
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            // Closing the dialog without returning data leaves both fields and the page cache
            // unchanged.
            if (returnData == null) {
                return;
            }
            String selectKeys = String.valueOf(returnData.get("displaySelectKeys"));
            String selectNames = String.valueOf(returnData.get("displaySelectNames"));
            this.getModel().setValue("remarkselectkeys", selectKeys);
            this.getModel().setValue("remarkselectnames", selectNames);
            // The selection map is stored as JSON text so openFieldConfigPage can pass it back as
            // a string on the next opening.
            this.getPageCache().put("settingRemark"+RequestContext.get().getOrgId(),SerializationUtils.toJsonString(returnData.get("setSelectedMap")));


        }
    }

}
