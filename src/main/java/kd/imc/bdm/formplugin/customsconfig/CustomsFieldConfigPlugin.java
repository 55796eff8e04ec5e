/*
 * Fills a two-list transfer control with candidate fields and sends the user's choice back to the
 * calling form. The custom parameter "formkey" picks the field set: item or header fields of
 * "sim_red_confirm_bill", a fixed invoice field set, or, when it is blank, selected properties of
 * "sim_declaration_bill". Some sets also take extra field names from "sim_config". Fields named in
 * "selectFields" start out selected. afterCreateNewData stores every candidate node as JSON in the
 * page cache under "defaultSelected", and click reads that cache back when nothing is selected, so
 * creation must run before OK is handled. With a formkey, OK returns the comma-joined field ids;
 * without one, it opens "bdm_customs_remark_model", and closedCallBack passes that dialog's result
 * up to the parent.
 */
package kd.imc.bdm.formplugin.customsconfig;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.control.Control;
import kd.bos.form.control.TransferContainer;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.transfer.TransferNode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.ViewUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 海关单据备注
 *
 */
public class CustomsFieldConfigPlugin extends AbstractFormPlugin {
    private static final Log log = LogFactory.getLog(CustomsFieldConfigPlugin.class);


    /**
     * Names of "sim_declaration_bill" properties offered when no formkey is passed. Names the
     * entity lacks are simply not matched. The nodes follow the entity's property order, not the
     * order of this set.
     */
    private static ImmutableSet<String> BILL_INCLUDE_FIELD = new ImmutableSet.Builder<String>()
            .add("billno", "entryid", "ieport", "ddate", "ieportname", "custrafmodename")
            .add("transportinfo", "supvmodecddename", "cutmodename", "contractno", "curtradenationcodename")
            .add("custradecountryname", "distinateportname", "despportcodename", "wraptypename", "attadocucdstr", "markno")
            .add("packno", "transmodename", "tradecurr", "tradecurrcode", "issuefromamount", "dealexchangerate", "dealtotalfromamount")
            .add("dealtotalamount", "issuetotalamount", "feecurr", "feeexchangerate", "feerate", "feemark")
            .add("feeamount", "insurcurr", "insurexchangerate")
            .add("insurrate", "insurlocalamount", "othercurr", "iedate")
            .build();

    /**
     * Builds the candidate node list in one of four branches, keyed on formkey. "redconfirmitem"
     * and "redconfirm" are matched case-insensitively. Any other non-blank key gets the invoice
     * field set, and a blank or absent key gets the declaration bill fields. All branches feed the
     * same transfer control and cache write at the end.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // formKey is read as a plain Object and compared through toString or equals in the
        // branches below.
        Object formKey = this.getView().getFormShowParameter().getCustomParam("formkey");
        // The capacity of 100 only presizes the list. The list grows past it if more fields are
        // added.
        List<TransferNode> transferNodeListData = new ArrayList<>(100);
        //红字确认单邮件明细可选参数
        if (StringUtils.isNotBlank(formKey) && "redconfirmitem".equalsIgnoreCase(formKey.toString())) {
            // Fixed item fields for the red confirmation item mail. The node id is the field name
            // and the text is the localized label, and this order is the order shown in the
            // control.
            transferNodeListData.add(new TransferNode("goodsname", ResManager.loadKDString("商品名称", "MailSettingHelper_24", "imc-bdm-common"), false));
            transferNodeListData.add(new TransferNode("specification", ResManager.loadKDString("规格型号", "MailSettingHelper_25", "imc-bdm-common"), false));
            transferNodeListData.add(new TransferNode("unit", ResManager.loadKDString("单位", "MailSettingHelper_26", "imc-bdm-common"), false));
            transferNodeListData.add(new TransferNode("num", ResManager.loadKDString("数量", "MailSettingHelper_27", "imc-bdm-common"), false));
            transferNodeListData.add(new TransferNode("taxrate", ResManager.loadKDString("税率", "MailSettingHelper_28", "imc-bdm-common"), false));
            transferNodeListData.add(new TransferNode("unitprice", ResManager.loadKDString("单价", "MailSettingHelper_29", "imc-bdm-common"), false));
            transferNodeListData.add(new TransferNode("taxunitprice", ResManager.loadKDString("含税单价", "MailSettingHelper_30", "imc-bdm-common"), false));
            transferNodeListData.add(new TransferNode("amount", ResManager.loadKDString("不含税金额", "MailSettingHelper_31", "imc-bdm-common"), false));
            transferNodeListData.add(new TransferNode("taxamount", ResManager.loadKDString("含税金额", "MailSettingHelper_32", "imc-bdm-common"), false));
            transferNodeListData.add(new TransferNode("tax", ResManager.loadKDString("税额", "MailSettingHelper_33", "imc-bdm-common"), false));
            transferNodeListData.add(new TransferNode("goodscode", ResManager.loadKDString("税收分类编码", "MailSettingHelper_34", "imc-bdm-common"), false));
            transferNodeListData.add(new TransferNode("zzstsgl", ResManager.loadKDString("优惠政策内容", "MailSettingHelper_35", "imc-bdm-common"), false));
            transferNodeListData.add(new TransferNode("goodsid", ResManager.loadKDString("商品编码", "MailSettingHelper_36", "imc-bdm-common"), false));
            transferNodeListData.add(new TransferNode("originseq", ResManager.loadKDString("原蓝票序号", "MailSettingHelper_37", "imc-bdm-common"), false));
            //追加自定义邮件字段
            try {
                // The config value is a comma-separated list of property names. Names are not
                // trimmed, so "a,b" yields "a" and "b", while "a, b" yields " b", which matches no
                // property.
                String mailExtraFields = ImcConfigUtil.getValue("sim_config", "sim_mail_reditemfield_config");
                if (StringUtils.isNotBlank(mailExtraFields)) {
                    List<String> fields = new ArrayList<String>(Arrays.asList(mailExtraFields.split(",")));
                    // Extra item fields are taken from the "items" entity of the bill. A missing
                    // entity or any other exception here is caught below, and the fixed fields
                    // stay in place.
                    EntityType itemsEntityType = EntityMetadataCache.getDataEntityType("sim_red_confirm_bill").getAllEntities().get("items");
                    // The nodes follow the entity's property order, not the order in the config. A
                    // name listed twice in the config still adds only one node, since each
                    // property is tested once.
                    List<IDataEntityProperty> properties = itemsEntityType.getProperties().stream().filter(property -> fields.contains(property.getName())).collect(Collectors.toList());
                    for (IDataEntityProperty property : properties) {
                        String key = property.getName();
                        // Properties with no display name cannot give node text, and entry
                        // properties are sub-tables rather than single values, so both are
                        // skipped.
                        if (null == property.getDisplayName() || property instanceof EntryProp) {
                            continue;
                        }
                        String value = property.getDisplayName().getLocaleValue();
                        log.info("sim_mail_reditemfield_config:key->" + key + "value->" + value);
                        transferNodeListData.add(new TransferNode(key, value, false));
                    }
                }
            } catch (Exception e1) {
                // A failure here is only logged. Nodes added before it stay in the list, and the
                // form still opens.
                log.error("redconfirmmail item extra filed add error" + e1);
            }
        } else if (StringUtils.isNotBlank(formKey) && "redconfirm".equalsIgnoreCase(formKey.toString())) {


            // Header fields of the red confirmation bill, in the order they are shown.
            transferNodeListData.add(new TransferNode("enteridentity", ResManager.loadKDString("录入方身份", "CustomsFieldConfigPlugin_26", "imc-bdm-formplugin"), false));
            transferNodeListData.add(new TransferNode("uploaddate", ResManager.loadKDString("申请日期", "CustomsFieldConfigPlugin_27", "imc-bdm-formplugin"), false));
            transferNodeListData.add(new TransferNode("buyername", ResManager.loadKDString("购买方名称", "CustomsFieldConfigPlugin_28", "imc-bdm-formplugin"), false));
            transferNodeListData.add(new TransferNode("number", ResManager.loadKDString("红字确认单编号", "CustomsFieldConfigPlugin_29", "imc-bdm-formplugin"), false));
            transferNodeListData.add(new TransferNode("originalinvoicecode", ResManager.loadKDString("原蓝票代码", "CustomsFieldConfigPlugin_30", "imc-bdm-formplugin"), false));
            transferNodeListData.add(new TransferNode("originalinvoiceno", ResManager.loadKDString("原蓝票号码", "CustomsFieldConfigPlugin_31", "imc-bdm-formplugin"), false));
            transferNodeListData.add(new TransferNode("totalamount", ResManager.loadKDString("含税金额", "CustomsFieldConfigPlugin_32", "imc-bdm-formplugin"), false));
            transferNodeListData.add(new TransferNode("invoiceamount", ResManager.loadKDString("不含税金额", "CustomsFieldConfigPlugin_33", "imc-bdm-formplugin"), false));
            transferNodeListData.add(new TransferNode("totaltax", ResManager.loadKDString("税额", "CustomsFieldConfigPlugin_34", "imc-bdm-formplugin"), false));
            transferNodeListData.add(new TransferNode("redreason", ResManager.loadKDString("红冲原因", "CustomsFieldConfigPlugin_35", "imc-bdm-formplugin"), false));
            transferNodeListData.add(new TransferNode("originalissuetime", ResManager.loadKDString("原蓝票开票日期", "CustomsFieldConfigPlugin_36", "imc-bdm-formplugin"), false));
            transferNodeListData.add(new TransferNode("salername", ResManager.loadKDString("销售方名称", "CustomsFieldConfigPlugin_37", "imc-bdm-formplugin"), false));
            //追加自定义邮件字段
            try {
                // Same comma-separated format as the item config above, but read from a separate
                // key and matched against header properties.
                String mailExtraFields = ImcConfigUtil.getValue("sim_config", "sim_mail_redconfirmfield_config");
                if (StringUtils.isNotBlank(mailExtraFields)) {
                    List<String> fields = new ArrayList<String>(Arrays.asList(mailExtraFields.split(",")));
                    // Only properties of the main entity are searched here. Entry collections
                    // among them are dropped by the EntryProp check below.
                    MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("sim_red_confirm_bill");
                    List<IDataEntityProperty> properties = mainEntityType.getProperties().stream().filter(property -> fields.contains(property.getName())).collect(Collectors.toList());
                    for (IDataEntityProperty property : properties) {
                        String key = property.getName();
                        if (null == property.getDisplayName() || property instanceof EntryProp) {
                            continue;
                        }
                        String value = property.getDisplayName().getLocaleValue();
                        log.info("sim_mail_redconfirmfield_config:key->" + key + "value->" + value);
                        transferNodeListData.add(new TransferNode(key, value, false));
                    }
                }
            } catch (Exception e1) {
                log.error("redconfirmmail extra filed add error" + e1);
            }
        } else if (StringUtils.isNotBlank(formKey)) {
            // Labels for the fixed invoice field set, which is used for every non-blank formkey
            // other than the two red confirmation keys.
            String tipMsg1 = ResManager.loadKDString("发票类型", "CustomsFieldConfigPlugin_1", "imc-bdm-formplugin");
            String tipMsg2 = ResManager.loadKDString("发票代码", "CustomsFieldConfigPlugin_2", "imc-bdm-formplugin");
            String tipMsg3 = ResManager.loadKDString("发票号码", "CustomsFieldConfigPlugin_3", "imc-bdm-formplugin");
            String tipMsg4 = ResManager.loadKDString("开票日期", "CustomsFieldConfigPlugin_4", "imc-bdm-formplugin");
            String tipMsg5 = ResManager.loadKDString("购方名称", "CustomsFieldConfigPlugin_5", "imc-bdm-formplugin");
            String tipMsg6 = ResManager.loadKDString("购方纳税人识别号", "CustomsFieldConfigPlugin_6", "imc-bdm-formplugin");
            String tipMsg7 = ResManager.loadKDString("购方地址电话", "CustomsFieldConfigPlugin_7", "imc-bdm-formplugin");
            String tipMsg8 = ResManager.loadKDString("购方开户行及账号", "CustomsFieldConfigPlugin_8", "imc-bdm-formplugin");
            String tipMsg9 = ResManager.loadKDString("购方手机", "CustomsFieldConfigPlugin_9", "imc-bdm-formplugin");
            String tipMsg10 = ResManager.loadKDString("购方邮箱", "CustomsFieldConfigPlugin_10", "imc-bdm-formplugin");
            String tipMsg11 = ResManager.loadKDString("销方名称", "CustomsFieldConfigPlugin_11", "imc-bdm-formplugin");
            String tipMsg12 = ResManager.loadKDString("销方纳税人识别号", "CustomsFieldConfigPlugin_12", "imc-bdm-formplugin");
            String tipMsg13 = ResManager.loadKDString("销方地址电话", "CustomsFieldConfigPlugin_13", "imc-bdm-formplugin");
            String tipMsg14 = ResManager.loadKDString("销方开户行及账号", "CustomsFieldConfigPlugin_14", "imc-bdm-formplugin");
            String tipMsg15 = ResManager.loadKDString("开票类型", "CustomsFieldConfigPlugin_15", "imc-bdm-formplugin");
            String tipMsg16 = ResManager.loadKDString("清单标识", "CustomsFieldConfigPlugin_16", "imc-bdm-formplugin");
            String tipMsg17 = ResManager.loadKDString("合计金额", "CustomsFieldConfigPlugin_17", "imc-bdm-formplugin");
            String tipMsg18 = ResManager.loadKDString("合计税额", "CustomsFieldConfigPlugin_18", "imc-bdm-formplugin");
            String tipMsg19 = ResManager.loadKDString("价税合计", "CustomsFieldConfigPlugin_19", "imc-bdm-formplugin");
            String tipMsg20 = ResManager.loadKDString("单据编号", "CustomsFieldConfigPlugin_20", "imc-bdm-formplugin");
            String tipMsg21 = ResManager.loadKDString("ofd文件下载地址", "CustomsFieldConfigPlugin_21", "imc-bdm-formplugin");
            String tipMsg22 = ResManager.loadKDString("pdf文件下载地址", "CustomsFieldConfigPlugin_22", "imc-bdm-formplugin");
            String tipMsg23 = ResManager.loadKDString("xml文件下载地址", "CustomsFieldConfigPlugin_23", "imc-bdm-formplugin");


            // Ids such as "fileurl", "pdffileurl" and "xmlfileurl" are returned as-is to the
            // caller, so they must match the field names the parent expects.
            transferNodeListData.add(new TransferNode("invoicetype", tipMsg1, false));
            transferNodeListData.add(new TransferNode("invoicecode", tipMsg2, false));
            transferNodeListData.add(new TransferNode("invoiceno", tipMsg3, false));
            transferNodeListData.add(new TransferNode("issuetime", tipMsg4, false));
            transferNodeListData.add(new TransferNode("buyername", tipMsg5, false));
            transferNodeListData.add(new TransferNode("buyertaxno", tipMsg6, false));
            transferNodeListData.add(new TransferNode("buyeraddr", tipMsg7, false));
            transferNodeListData.add(new TransferNode("buyerbank", tipMsg8, false));
            transferNodeListData.add(new TransferNode("buyerphone", tipMsg9, false));
            transferNodeListData.add(new TransferNode("buyeremail", tipMsg10, false));
            transferNodeListData.add(new TransferNode("salername", tipMsg11, false));
            transferNodeListData.add(new TransferNode("salertaxno", tipMsg12, false));
            transferNodeListData.add(new TransferNode("saleraddr", tipMsg13, false));
            transferNodeListData.add(new TransferNode("salerbank", tipMsg14, false));
            transferNodeListData.add(new TransferNode("issuetype", tipMsg15, false));
            transferNodeListData.add(new TransferNode("inventorymark", tipMsg16, false));
            transferNodeListData.add(new TransferNode("invoiceamount", tipMsg17, false));
            transferNodeListData.add(new TransferNode("totaltax", tipMsg18, false));
            transferNodeListData.add(new TransferNode("totalamount", tipMsg19, false));
            transferNodeListData.add(new TransferNode("billno", tipMsg20, false));
            transferNodeListData.add(new TransferNode("fileurl", tipMsg21, false));
            transferNodeListData.add(new TransferNode("pdffileurl", tipMsg22, false));
            transferNodeListData.add(new TransferNode("xmlfileurl", tipMsg23, false));
            //追加自定义邮件字段
            try {
                // Extra configured fields are added only when the key equals "sim_vatinvoice"
                // exactly. Unlike the branch tests above, this comparison is case-sensitive. Other
                // keys get only the fixed set.
                if ("sim_vatinvoice".equals(formKey)) {
                    String mailExtraFields = ImcConfigUtil.getValue("sim_config", "sim_mail_field_config");
                    if (StringUtils.isNotBlank(mailExtraFields)) {
                        List<String> fields = new ArrayList<String>(Arrays.asList(mailExtraFields.split(",")));
                        MainEntityType entityType = EntityMetadataCache.getDataEntityType("sim_vatinvoice");
                        List<IDataEntityProperty> properties = entityType.getProperties().stream().filter(property -> fields.contains(property.getName())).collect(Collectors.toList());
                        for (IDataEntityProperty property : properties) {
                            String key = property.getName();
                            if (null == property.getDisplayName() || property instanceof EntryProp) {
                                continue;
                            }
                            String value = property.getDisplayName().getLocaleValue();
                            log.info("sim_mail_field_config:key->" + key + "value->" + value);
                            transferNodeListData.add(new TransferNode(key, value, false));
                        }
                    }
                }
            } catch (Exception e1) {
                log.error("mail extra filed add error" + e1);
            }
        } else {
            // With no formkey, candidates are the "sim_declaration_bill" properties named in
            // BILL_INCLUDE_FIELD. This branch has no try/catch and no display-name null check, so
            // an exception here propagates out of the event.
            MainEntityType entityType = EntityMetadataCache.getDataEntityType("sim_declaration_bill");
            List<IDataEntityProperty> properties = entityType.getProperties().stream().filter(property -> BILL_INCLUDE_FIELD.contains(property.getName())).collect(Collectors.toList());
            for (IDataEntityProperty property : properties) {
                transferNodeListData.add(new TransferNode(property.getName(), property.getDisplayName().getLocaleValue(), false));
            }
        }
        // The same control key is read back in click to get the user's selection.
        TransferContainer transfer = this.getControl("transfercontainerap");
        // selectFields is a comma-separated list of node ids. A null value becomes "", and
        // splitting that gives a single empty id that matches no node, so nothing is preselected.
        // For example, "billno,ddate" preselects those two nodes if they exist.
        String selectFields = StringUtils.trimToEmpty((String) this.getView().getFormShowParameter().getCustomParam("selectFields"));
        log.info("selectFields:" + selectFields);
        transfer.setTransferListData(transferNodeListData, Arrays.asList(selectFields.split(",")));
        //缓存全部候选字段，供确定时恢复默认选中项
        this.getPageCache().put("defaultSelected", SerializationUtils.toJsonString(transferNodeListData));
    }

    /**
     * Only the OK button is wired. Closing the form by other means returns nothing from this
     * plugin.
     */
    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[]{"btnok"});
    }

    /**
     * Turns the selection into a result. A formkey path returns a string, and a path without one
     * opens the remark dialog. The view is closed on every OK path except the dialog path, which
     * closes in closedCallBack.
     */
    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        Object formKey = this.getView().getFormShowParameter().getCustomParam("formkey");
        if ("btnok".equals(control.getKey())) {
            TransferContainer transfer = this.getControl("transfercontainerap");
            List<Object> selectedData = transfer.getSelectedData();
            //加载默认选中的值
            if (CollectionUtils.isEmpty(selectedData) && (null == formKey || !"redconfirmitem".equals(formKey.toString()))) {
                // Rebuilds the selection from selectFields and the cached candidates. For example,
                // if selectFields is "billno,ddate" and the user cleared the right-hand list, both
                // nodes come back and are returned again. The comparison uses equals, so a
                // differently cased "redconfirmitem" key still gets this fallback.
                selectedData = getInitSelected(selectedData);
            }
            // Still empty after the fallback: close; for redconfirmitem return "" so the item fields are emptied.
            if (CollectionUtils.isEmpty(selectedData)) {
                if ("redconfirmitem".equals(formKey)) {
                    this.getView().returnDataToParent("");
                }
                this.getView().close();
                return;
            }
            // Joins ids with commas, for example "billno" and "ddate" give "billno,ddate". The
            // result is the same as String.join(",", selectKeys).
            StringBuilder builder = new StringBuilder();
            List<String> selectKeys = new ArrayList<>(selectedData.size());
            List<String> selectNames = new ArrayList<>(selectedData.size());
            for (Object selectedDatum : selectedData) {
                // Each item is a map with "id" and "text" entries. Both the control's selection
                // and getInitSelected produce that shape.
                Map<String, Object> selectData = (Map<String, Object>) selectedDatum;
                selectKeys.add((String) selectData.get("id"));
                if (builder.length() != 0) {
                    builder.append(',').append(selectData.get("id"));
                } else {
                    builder.append(selectData.get("id"));
                }
                selectNames.add((String) selectData.get("text"));
            }
            // For any non-blank formkey only the id string goes back to the parent. The collected
            // names are not used on this path.
            if (StringUtils.isNotBlank(formKey)) {
                String fields = builder.toString();
                this.getView().returnDataToParent(fields);
                this.getView().close();
                return;
            }
            // Without a formkey, the keys and names are passed to the remark dialog both as lists
            // and as joined strings. Keys are joined with "," and names with "_", so names "A" and
            // "B" display as "A_B".
            Map<String, Object> customParam = new HashMap<>();
            customParam.put("selectKeys", selectKeys);
            customParam.put("selectNames", selectNames);
            //传入配置记录id
            String remarkId = (String) this.getView().getFormShowParameter().getCustomParam("configId");
            //传入setSelectedMap
            String setSelectedMap = (String) this.getView().getFormShowParameter().getCustomParam("setSelectedMap");
            // The config id and setSelectedMap values are forwarded as received from the opening
            // form, including when they are null.
            customParam.put("remarkId", remarkId);
            customParam.put("displaySelectKeys", String.join(",", selectKeys));
            customParam.put("displaySelectNames", String.join("_", selectNames));
            customParam.put("setSelectedMap", setSelectedMap);
            // Dialog title. The dialog is opened with "bdm_customs_remark_model" as its action id,
            // and closedCallBack matches on that id.
            String tipMsg = ResManager.loadKDString("报关单已选备注字段详情", "CustomsFieldConfigPlugin_24", "imc-bdm-formplugin");
            //传入上一个界面的配置记录id,子表集合的 选中的key、text集合
            ViewUtil.openDialog(this, tipMsg, customParam, "bdm_customs_remark_model", "bdm_customs_remark_model");
        }
    }

    /**
     * Rebuilds the selection from the "defaultSelected" cache and the "selectFields" parameter.
     * The incoming argument is replaced, not read. Results follow the order of selectFields, not
     * the candidate order. Ids that are unknown or blank are skipped, and an id listed twice
     * appears twice. For example, with selectFields "ddate,billno" and both ids among the
     * candidates, the result is [ddate, billno].
     */
    public List<Object> getInitSelected(List<Object> selectedData) {
        String selectedStr = this.getPageCache().get("defaultSelected");
        String selectFields = StringUtils.trimToEmpty((String) this.getView().getFormShowParameter().getCustomParam("selectFields"));
        List<String> selected = Arrays.asList(selectFields.split(","));
        if (CollectionUtils.isEmpty(selected)) {
            return Collections.EMPTY_LIST;
        }
        // The cache holds every candidate node written at creation, so only ids offered to the
        // user can be restored.
        List<TransferNode> selectedList = JSON.parseArray(selectedStr, TransferNode.class);
        selectedData = new ArrayList<>(selected.size());
        // Each requested id is checked against every cached node. The cost is the number of ids
        // times the number of nodes, which stays small for these field lists.
        for (int j = 0; j < selected.size(); j++) {
            String selectKey = selected.get(j);
            for (int i = 0; i < selectedList.size(); i++) {
                // LinkedHashMap keeps "id" before "text". The map is added only when the node id
                // matches the requested id.
                Map<String, String> map = new LinkedHashMap<>();
                TransferNode transferNode = selectedList.get(i);
                String id = transferNode.getId();
                if (selectKey.equals(id)) {
                    map.put("id", transferNode.getId());
                    map.put("text", transferNode.getText());
                    selectedData.add(map);
                }
            }
        }
        return selectedData;
    }

    /**
     * Handles the close of the remark dialog opened from click. Other child forms closing here are
     * ignored.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        //通过参数确认关闭弹框类型
        String actionId = event.getActionId();
        // The action id must match the one passed to ViewUtil.openDialog, or the dialog's result
        // is never relayed.
        if (StringUtils.equals(actionId, "bdm_customs_remark_model")) {
            log.info("关闭报关单已选备注字段详情...");
            // The dialog's return value is passed up unchanged, so the parent receives exactly
            // what the remark dialog returned.
            Map returnData = (Map) event.getReturnData();
            //回传给父页面
            this.getView().returnDataToParent(returnData);
            // Closing here ends this selector as well, so the parent gets one result for the whole
            // flow.
            this.getView().close();
        }
    }
}
