/*
 * Edits a mail base setting: options, a single-invoice body and a merged multi-invoice body kept
 * in two rich-text editors, a filter grid over sim_vatinvoice, and the field list used in merged
 * mails. Editor text is copied into mailbody_tag and multimailbody_tag when save is clicked and
 * put back after binding. When the single body is blank, both bodies fall back to the record
 * numbered YXSZ000001. The merged-mail field list lives in multifields, is chosen through the
 * bdm_customs_field_config dialog and is shown as a tip label. Toolbar buttons test the setting or
 * preview the template in a dialog.
 */
package kd.imc.bdm.formplugin.custommail;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.table.MailSettingConstant;
import kd.imc.bdm.common.helper.MailSettingHelper;
import kd.imc.bdm.common.helper.SchemeHelper;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.ViewUtil;

/**
 * 邮箱基础设置界面插件
 *
 */
public class MailBaseSettingFormPlugin extends AbstractFormPlugin {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        String number = getModel().getValue("number").toString();
        // A blank number gets "YXSZ" followed by MailSettingPluginHelper.getID(), the same scheme
        // afterCreateNewData uses.
        if (StringUtils.isEmpty(number)) {
            getModel().setValue("number", String.format("YXSZ%s", MailSettingPluginHelper.getID()));
        }
        FilterGrid filterGrid = this.getView().getControl("filtercontrol");
        List<String> fieldKeys = getFieldKeys();
        // The grid offers salername, buyername and issuetype plus any extra fields from the
        // mail_filter_config ext_fields value.
        SchemeHelper.initializeFilterGrid(filterGrid, fieldKeys, "sim_vatinvoice");

    }

    private List<String> getFieldKeys() {
        List<String> list = Lists.newArrayList();
        list.add("salername");
        list.add("buyername");
        list.add("issuetype");
        // Failures reading the extra fields are swallowed, so the three fixed fields always
        // remain.
        try {
            ViewUtil.putFieldKeys(list, ImcConfigUtil.getValue("mail_filter_config", "ext_fields"), "sim_vatinvoice");
        } catch (Exception e) {
        }
        return list;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        ViewUtil.beforeSaveFilterTag(this.getView(), args);
    }

    @Override
    public void registerListener(EventObject e) {
        // Three toolbars route to itemClick, while choosefield is a plain control whose clicks go
        // to click.
        this.addItemClickListeners(new String[]{"tbmain", "advcontoolbarap1",
                "advcontoolbarap2"});
        addClickListeners(new String[]{"choosefield"});
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if ("sendinvoiceoption".equals(e.getProperty().getName())) {
            String sendInvoiceOption = getModel().getValue("sendinvoiceoption").toString();
            // Choosing send option "0" forces the template option to "0"; other values leave it
            // unchanged.
            if ("0".equals(sendInvoiceOption)) {
                getModel().setValue("mailtempoption", "0");
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        switch (key) {
            case "btn_testing":
                MailSettingPluginHelper.testing(this);
                break;
            case "btn_show":
                showTemplate();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        // The editors' text reaches the model only through these tag fields. Copying it in
        // beforeItemClick puts the current text in the model before save runs.
        if ("bar_save".equals(key)) {
            RichTextEditor editor = this.getView().getControl("mailbodyedit");
            RichTextEditor multiEditor = this.getView().getControl("multimailbodyedit");
            getModel().setValue("mailbody_tag", editor.getText());
            getModel().setValue("multimailbody_tag", multiEditor.getText());
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        if ("choosefield".equals(control.getKey())) {
            openFieldConfigPage();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        // 多发票合并邮件自定义内容字段选择回调
        if ("bdm_customs_field_config".equals(actionId) && event.getReturnData() != null) {
            String returnData = (String) event.getReturnData();
            getModel().setValue("multifields", returnData);
            if (StringUtils.isNotBlank(returnData)) {
                Label label = this.getControl("labelap1");
                String tip = MailSettingPluginHelper.getMultiFieldsTip(returnData, MailSettingHelper.getSelectMap());
                label.setText(tip);
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        getModel().setValue("number", String.format("YXSZ%s", MailSettingPluginHelper.getID()));
        // A new record gets a fresh number, epinfos set to "DONE", and editor content filled by
        // the helper from the bdm_mail entry YZYXSZ01_s.
        getModel().setValue("epinfos", "DONE");
        MailSettingPluginHelper.editorAutoFill(this, "bdm_mail", "YZYXSZ01_s");
        // The default tip names five fields in the same order as the default multifields list set
        // in afterBindData.
        String tipMsg = ResManager.loadKDString("购方名称_价税合计_发票代码_发票号码_开票时间",
                "MailBaseSettingFormPlugin_0", "imc-bdm-formplugin", new Object[0]);
        Label labelAp1 = this.getControl("labelap1");
        labelAp1.setText(tipMsg);
    }

    @Override
    public void afterBindData(EventObject e) {

        RichTextEditor editor = this.getView().getControl("mailbodyedit");
        RichTextEditor multiEditor = this.getView().getControl("multimailbodyedit");
        String mailBody = getModel().getValue("mailbody_tag").toString();
        String multiMailBody = getModel().getValue("multimailbody_tag").toString();
        // Only a blank single body triggers the fallback, and then both bodies are taken from
        // YXSZ000001 even if the merged body was set. If that record is not found, the blank
        // values are kept.
        if (StringUtils.isBlank(mailBody)) {
            QFilter filter = new QFilter("number", "=", "YXSZ000001");
            DynamicObject obj = BusinessDataServiceHelper.loadSingle("bdm_mail", PropertieUtil.getAllPropertiesSplitByComma("bdm_mail", true), new QFilter[]{filter});
            if (obj != null) {
                mailBody = obj.getString("mailbody_tag");
                multiMailBody = obj.getString("multimailbody_tag");
            }
        }
        editor.setText(mailBody);
        multiEditor.setText(multiMailBody);
        // 合并邮件标签文本内容
        String fields = getModel().getValue("multifields").toString();
        // A blank multifields is replaced by the five default field keys and written back to the
        // model, so the label and the field dialog start from the same list.
        if (StringUtils.isBlank(fields)) {
            // 默认值为 buyername,totalamount,invoicecode,invoiceno,issuetime
            fields = String.join(",", "buyername", "totalamount", "invoicecode", "invoiceno", "issuetime");
            this.getModel().setValue("multifields", fields);
        }
        Label label = this.getControl("labelap1");
        String tip = MailSettingPluginHelper.getMultiFieldsTip(fields, MailSettingHelper.getSelectMap());
        label.setText(tip);
        // 反显过滤组件的查询条件
        ViewUtil.setFilterGrid(this.getView());
        // Resetting the changed flag keeps the defaults and restored values above from counting as
        // unsaved edits.
        getModel().setDataChanged(false);
    }

    private void showTemplate() {
        Map<String, Object> map = new HashMap<>(2);
        RichTextEditor editor = this.getView().getControl("mailbodyedit");
        map.put("mailtitle",
                MailSettingHelper.replacePlaceholder(String.valueOf(getModel().getValue("mailtitle"))));
        // Appending "" turns a null option into "null", so only the custom-style option adds a
        // body preview. Otherwise the map carries only the title and the page type.
        if (MailSettingConstant.MailTempOption.CUSTOM_STYLE.getValue()
                .equals(getModel().getValue("mailtempoption") + "")) {
            map.put("mailbody", MailSettingHelper.getShowTemplate(editor.getText()));
        }
        map.put(MailTemplateShowPlugin.PAGE_TYPE, MailTemplateShowPlugin.INVOICE_MAIL_PAGE);
        ViewUtil.openDialog(this, map, MailSettingPluginHelper.MAIL_SHOW_MODAL, MailSettingPluginHelper.MAIL_SHOW_CALLBACK);
    }

    private void openFieldConfigPage() {
        // The dialog receives the invoice form key, the current multifields selection and an empty
        // configId. Its result returns to closedCallBack under the action id
        // bdm_customs_field_config.
        Map<String, Object> customParam = new HashMap<>();
        customParam.put("formkey", "sim_vatinvoice");
        customParam.put("selectFields", getModel().getValue("multifields"));
        customParam.put("configId", "");
        String tipMsg = ResManager.loadKDString("发票字段选择", "MailBaseSettingFormPlugin_1",
                "imc-bdm-formplugin", new Object[0]);
        ViewUtil.openDialog(this, tipMsg, customParam, "bdm_customs_field_config", "bdm_customs_field_config");
    }
}
