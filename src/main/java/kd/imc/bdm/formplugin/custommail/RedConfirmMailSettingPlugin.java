/*
 * Configures the mail settings for red confirmation bills (sim_red_confirm_bill). Before binding,
 * the filter grid is limited to a fixed set of bill fields plus any configured extra ones. On a
 * new record, and again after binding, the code fills a generated number, the mail bodies and the
 * field tips. The two rich-text editors are not model fields, so their text is loaded from
 * mailbody_tag/multimailbody_tag in afterBindData and copied back only when bar_save is clicked.
 * The field-choice buttons open one selection form under two action ids, and closedCallBack uses
 * the id to decide whether multifields or itemmultifields receives the result.
 */
package kd.imc.bdm.formplugin.custommail;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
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
import kd.imc.bdm.common.helper.MailSettingHelper;
import kd.imc.bdm.common.helper.SchemeHelper;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.ViewUtil;

/**
 * 红字确认单 邮件设置
 * 
 */
public class RedConfirmMailSettingPlugin extends AbstractFormPlugin {

    /**
     * Joins to
     * "enteridentity,uploaddate,buyername,salername,number,originalinvoicecode,originalinvoiceno".
     * This is the tip text on a new record and the value stored when a bound record has blank
     * multifields.
     */
    private static final String DEFAULT_FIELDS = String.join(",",
            "enteridentity", "uploaddate", "buyername", "salername", "number", "originalinvoicecode", "originalinvoiceno");

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FilterGrid filterGrid = this.getView().getControl("filtercontrol");
        List<String> fieldKeys = getFieldKeys();
        // The grid offers only the keys from getFieldKeys, resolved against the red confirmation
        // bill entity.
        SchemeHelper.initializeFilterGrid(filterGrid, fieldKeys, "sim_red_confirm_bill");
    }

    /**
     * Starts with redreason, salername and buyername, then lets ViewUtil add the keys from the
     * ext_fields entry of redconfirm_mail_filter_config. Any exception while reading or adding
     * them is swallowed, so the grid still opens with whatever the list holds at that point.
     */
    private List<String> getFieldKeys() {
        List<String> list = Lists.newArrayList();
        list.add("redreason");
        list.add("salername");
        list.add("buyername");

        try {
            ViewUtil.putFieldKeys(list, ImcConfigUtil.getValue("redconfirm_mail_filter_config", "ext_fields"), "sim_red_confirm_bill");
        } catch (Exception ignored) {
        }
        return list;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        ViewUtil.beforeSaveFilterTag(this.getView(), args);
    }

    @Override
    public void registerListener(EventObject e) {
        // These three toolbars feed both itemClick and beforeItemClick, including btn_testing,
        // btn_show and bar_save.
        this.addItemClickListeners(new String[] {"tbmain", "advcontoolbarap1", "advcontoolbarap2" });
        // Only these two controls reach click(), which opens the header and item field selectors.
        this.addClickListeners(new String[] {"choosefield", "itemchoosefield" });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The number is "RYXSZ" followed by whatever getID returns, e.g. an id of 1001 gives
        // "RYXSZ1001".
        getModel().setValue("number", String.format("RYXSZ%s", MailSettingPluginHelper.getID()));
        getModel().setValue("epinfos", "DONE");

        //设置默认邮件正文
        MailSettingPluginHelper.editorAutoFill(this, "bdm_mail_redconfirm", "RYZYXSZ01_s");

        //默认字段
        Label label = this.getControl("labelap1");
        // Here the label shows the default fields without storing them; afterBindData writes
        // DEFAULT_FIELDS into multifields when it is blank.
        String tip = MailSettingPluginHelper.getMultiFieldsTip(DEFAULT_FIELDS, MailSettingHelper.getRedConfirmMap());
        label.setText(tip);

    }

    @Override
    public void afterBindData(EventObject e) {
        String number = getModel().getValue("number").toString();
        // A bound record with an empty number gets a fresh one in the same RYXSZ format used for
        // new records.
        if (StringUtils.isEmpty(number)) {
            getModel().setValue("number", String.format("RYXSZ%s", MailSettingPluginHelper.getID()));
        }

        RichTextEditor multiEditor = this.getView().getControl("multimailbodyedit");
        RichTextEditor editor = this.getView().getControl("mailbodyedit");
        String mailBody = getModel().getValue("mailbody_tag").toString();
        String multiMailBody = getModel().getValue("multimailbody_tag").toString();

        // Only a blank single-bill body triggers the fallback, and then both bodies are replaced
        // by the template's, even if multimailbody_tag had content. If no template row exists, the
        // blank values stay.
        if (StringUtils.isBlank(mailBody)) {
            //正文为空时，默认加载编码为 RYZYXSZ01_s 的数据的正文
            QFilter filter = new QFilter("number", "=", "RYZYXSZ01_s");
            DynamicObject obj = BusinessDataServiceHelper.loadSingle("bdm_mail_redconfirm",
                    PropertieUtil.getAllPropertiesSplitByComma("bdm_mail_redconfirm", true),
                    new QFilter[] {filter });
            if (Objects.nonNull(obj)) {
                mailBody = obj.getString("mailbody_tag");
                multiMailBody = obj.getString("multimailbody_tag");
            }
        }

        // The editors always receive the final strings here; beforeItemClick relies on this to
        // copy the same text back on save.
        editor.setText(mailBody);
        multiEditor.setText(multiMailBody);

        String multifields = getModel().getValue("multifields").toString();
        //如果多张字段没有，则设置默认值
        if (StringUtils.isBlank(multifields)) {
            // The value is written back into the model so that the header field dialog opens with
            // these fields already selected.
            multifields = DEFAULT_FIELDS;
            getModel().setValue("multifields", multifields);
        }
        Label label = this.getControl("labelap1");
        String tip = MailSettingPluginHelper.getMultiFieldsTip(multifields, MailSettingHelper.getRedConfirmMap());
        label.setText(tip);

        //回显明细字段
        String itemmultifields = getModel().getValue("itemmultifields").toString();
        // With no item fields chosen, the item label keeps whatever text the form gave it.
        if (StringUtils.isNotEmpty(itemmultifields)) {
            Label itemLabel = this.getControl("itemlabelap");
            String itemTip = MailSettingPluginHelper.getMultiFieldsTip(itemmultifields, MailSettingHelper.getRedConfirmItemMap());
            itemLabel.setText(itemTip);
        }
        ViewUtil.setFilterGrid(this.getView());
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        switch (key) {
            //测试
            case "btn_testing":
                // btn_testing is handed to MailSettingPluginHelper.testing with this plugin.
                MailSettingPluginHelper.testing(this);
                break;
            case "btn_show":
                Map<String, Object> map = new HashMap<>(1);
                // The preview dialog is told which page type to show through a one-entry parameter
                // map.
                map.put(MailTemplateShowPlugin.PAGE_TYPE, MailTemplateShowPlugin.RED_CONFIRM_MAIL_PAGE);
                ViewUtil.openDialog(this, map, MailSettingPluginHelper.MAIL_SHOW_MODAL, MailSettingPluginHelper.MAIL_SHOW_CALLBACK);
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        switch (control.getKey()) {
            case "choosefield":
                // Uses formkey "redconfirm", preselects the current multifields and passes an
                // empty configId. The action id "bdm_customs_field_config" routes the result to
                // the header branch of closedCallBack.
                Map<String, Object> customParam = new HashMap<>();
                customParam.put("formkey", "redconfirm");
                customParam.put("selectFields", getModel().getValue("multifields"));
                customParam.put("configId", "");
                String tipMsg = ResManager.loadKDString("红字确认单字段选择", "RedConfirmMailSettingPlugin_0", "imc-bdm-formplugin", new Object[] {});
                ViewUtil.openDialog(this, tipMsg, customParam,
                        "bdm_customs_field_config", "bdm_customs_field_config");
                break;
            case "itemchoosefield":
                Map<String, Object> itemCustomParam = new HashMap<>();
                itemCustomParam.put("formkey", "redconfirmitem");
                // For item fields, the selection form is the same but the action id is
                // "redconfirmitem_field_config", so the result lands in itemmultifields.
                String itemmultifields = (String) getModel().getValue("itemmultifields");
                itemCustomParam.put("selectFields", itemmultifields);
                itemCustomParam.put("configId", "");
                String itemTipMsg = ResManager.loadKDString("红字确认单明细字段选择", "RedConfirmMailSettingPlugin_1", "imc-bdm-formplugin", new Object[] {});
                ViewUtil.openDialog(this, itemTipMsg, itemCustomParam,
                        "bdm_customs_field_config", "redconfirmitem_field_config");
                break;
            default:
                break;
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // 判断回调事件为 字段选择。
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // A non-null result is always stored, but the label changes only when it is non-blank.
        // Clearing the selection therefore empties multifields while the label still shows the old
        // tip.
        if ("bdm_customs_field_config".equals(actionId) && returnData != null) {
            String multiFields = (String) returnData;
            getModel().setValue("multifields", multiFields);
            if (StringUtils.isNotBlank(multiFields)) {
                Label label = this.getControl("labelap1");
                String tip = MailSettingPluginHelper.getMultiFieldsTip(multiFields, MailSettingHelper.getRedConfirmMap());
                label.setText(tip);
            }
        }

        // Unlike the header branch, an empty item selection sets the item label to an empty
        // string.
        if ("redconfirmitem_field_config".equals(actionId) && returnData != null) {
            String itemMultiFields = (String) returnData;
            getModel().setValue("itemmultifields", itemMultiFields);
            Label itemLabel = this.getControl("itemlabelap");
            String itemTip = "";
            if (StringUtils.isNotEmpty(itemMultiFields)) {
                itemTip = MailSettingPluginHelper.getMultiFieldsTip(itemMultiFields, MailSettingHelper.getRedConfirmItemMap());
            }
            itemLabel.setText(itemTip);
        }

    }

    /**
     * The editors are not bound to the model, so their current text must be copied into
     * mailbody_tag and multimailbody_tag before the save operation runs; otherwise edits made in
     * the editors would not be saved.
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        switch (key) {
            case "bar_save":
                RichTextEditor editor = this.getView().getControl("mailbodyedit");
                RichTextEditor multiEditor = this.getView().getControl("multimailbodyedit");
                getModel().setValue("mailbody_tag", editor.getText());
                getModel().setValue("multimailbody_tag", multiEditor.getText());
                break;
            default:
                break;
        }
    }
}
