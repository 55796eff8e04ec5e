/*
 * Drives the invoice-title strategy edit form. It keeps the custom control "epnamequery" in step
 * with the hidden title name, fills customer columns when a customer is picked in the "cust"
 * entry, and limits the customer picker to customers not yet used by any visible strategy. It also
 * maintains the "items" detail entry through a dialog whose returned TitleOtherItem is written
 * into a row, and cancels save or submit when a field is too long. The name lookup takes two
 * steps: customEvent stores the typed name and asks for a client callback, then clientCallBack
 * queries matching companies and pushes them to the control.
 */
package kd.imc.bdm.formplugin.invoicetitle.strategy;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.table.InvIssueTitleConstant;
import kd.imc.bdm.common.enums.CacheKeyEnum;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.model.CompanyInfo;
import kd.imc.bdm.common.model.TitleOtherItem;
import kd.imc.bdm.common.service.OpenInvoiceService;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.ViewUtil;

public class InvoiceIssueTitleSavePlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final String EVENT_QUERY_TITLE = "queryTitle";

    /**
     * Key under which the event name travels in the data sent to the custom control, so the
     * control can tell a query reply from a title update.
     */
    private static final String CUSTOM_EVENT = "eventkey";

    private static final String EVENT_UPDATE_BUYER_TAX_NO = "updateBuyerTaxNo";

    @Override
    public void afterBindData(EventObject e) {
        Map<String, Object> showDataMap = new HashMap<>();
        // The control receives the current title name, the page id and a timestamp when the form
        // is bound.
        CustomControl control = this.getControl("epnamequery");
        showDataMap.put("showSearchIcon", "none");
        showDataMap.put("inputStyle", "border: none; border-bottom: 1px solid #999;");
        showDataMap.put("buyerNameTxt", ((OrmLocaleValue) getModel().getValue("name")).getLocaleValue());
        showDataMap.put("pageId", this.getView().getPageId());
        showDataMap.put("time", System.currentTimeMillis());
        control.setData(showDataMap);

        // The eleschedule field is shown only when the configured value equals the config type
        // string itself.
        boolean visible = CacheKeyEnum.ELE_SCHEDULE_CONFIG.getConfigType()
                .equals(ImcConfigUtil.getValue(CacheKeyEnum.ELE_SCHEDULE_CONFIG.getConfigType(), CacheKeyEnum.ELE_SCHEDULE_CONFIG.getConfigKey()));
        this.getView().setVisible(visible, "eleschedule");
        // The plain name field stays hidden; the title name is shown in, and set from, the
        // epnamequery control instead.
        this.getView().setVisible(Boolean.FALSE, "name");
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        String event = e.getEventName();
        String eventArgs = e.getEventArgs();
        if (EVENT_QUERY_TITLE.equals(event)) {
            // The typed name is stored first, and the company query is deferred to clientCallBack
            // through a client round trip.
            getModel().setValue("name", eventArgs);
            getView().addClientCallBack(EVENT_QUERY_TITLE);
        } else if (EVENT_UPDATE_BUYER_TAX_NO.equals(event)) {
            // The arguments are JSON with "name" and "tax"; a blank tax keeps the current tax
            // number instead of clearing it.
            JSONObject argsJson = JSONObject.parseObject(eventArgs);
            IDataModel model = this.getModel();
            model.setValue("name", argsJson.getString("name"));
            String tax = argsJson.getString("tax");
            if (StringUtils.isNotBlank(tax)) {
                model.setValue("taxno", argsJson.getString("tax"));
            }
        }
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        if (EVENT_QUERY_TITLE.equals(e.getName())) {
            String buyerName = ((OrmLocaleValue) getModel().getValue("name")).getLocaleValue();
            Map<String, Object> showDataMap = new HashMap<>(4);
            showDataMap.put(CUSTOM_EVENT, EVENT_QUERY_TITLE);
            OpenInvoiceService openInvoiceService = new OpenInvoiceService();
            // The whole result list goes to the control together with the queryTitle event key, so
            // the control treats it as the reply to its query.
            List<CompanyInfo> companyInfos = openInvoiceService.queryCompany(buyerName);
            showDataMap.put("companyInfos", companyInfos);
            CustomControl control = this.getControl("epnamequery");
            showDataMap.put("time", System.currentTimeMillis());
            showDataMap.put("pageId", this.getView().getPageId());
            control.setData(showDataMap);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners(new String[]{"toolbarap"});
        this.addClickListeners("otheradd", "setotherdefault", "otheredit", "delother");
        BasedataEdit custom = this.getView().<BasedataEdit>getControl("custom");
        // Registers this plugin for the customer field's picker, so beforeF7Select can narrow the
        // selectable customers.
        custom.addBeforeF7SelectListener(this);
    }

    @Override
    public void click(EventObject evt) {
        final Control control = (Control)evt.getSource();
        // Each detail button maps to a flag for setOtherDefaultOrDeleteOrEdit: 0 sets the default,
        // 1 deletes and 2 edits.
        switch(control.getKey()){
            case "otheradd":
                // Opens the detail dialog with no parameters; closedCallBack treats any returned
                // item whose operate is not "edit" as a new row.
                ViewUtil.openDialog(this, null,InvIssueTitleConstant.OTHER_FORM,InvIssueTitleConstant.OTHER_FORM);
                break;
            case "setotherdefault":
                setOtherDefaultOrDeleteOrEdit(0);
                break;
            case "otheredit":
                setOtherDefaultOrDeleteOrEdit(2);
                break;
            case "delother":
                setOtherDefaultOrDeleteOrEdit(1);
                break;
            default:break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if ("custom".equals(e.getProperty().getName())) {
            final IDataModel model = this.getModel();
            // Only the first change in the set is handled; its row index is the row of the "cust"
            // entry that changed.
            final ChangeData changeData = e.getChangeSet()[0];
            final DynamicObject custom = (DynamicObject)changeData.getNewValue();
            final int rowIndex = changeData.getRowIndex();
            if (custom == null) {
                model.setValue("customerno", "", rowIndex);
                model.setValue("customername", "", rowIndex);
                model.setValue("customertaxno", "", rowIndex);
            } else {
                model.setValue("customerno", custom.get("number"), rowIndex);
                model.setValue("customername", custom.get("name"), rowIndex);
                model.setValue("customertaxno", custom.get("tx_register_no"), rowIndex);
                //如果只选了一个客户
                DynamicObjectCollection items = this.getModel().getEntryEntity("cust");
                // Back-filling applies only while the "cust" entry has a single row; with two or
                // more customers the header is left as it is.
                if (items.getRowCount() == 1) {
                    //开票方为空，则按客户纳税人识别号反写
                    if (StringUtils.isBlank(this.getModel().getValue("taxno"))) {
                        this.getModel().setValue("taxno", custom.get("tx_register_no"));
                    }
                    //抬头类型为空，则按客户名称反写
                    if (StringUtils.isBlank(((OrmLocaleValue) getModel().getValue("name")).getLocaleValue())) {
                        this.getModel().setValue("name", custom.get("name"));
                        Map<String, Object> showDataMap = new HashMap<>();
                        showDataMap.put("buyername", custom.getString("name"));
                        showDataMap.put(CUSTOM_EVENT, "updateTitle");
                        // The name field is hidden, so the new name is also pushed to the HTML
                        // control under the updateTitle event to keep its display in step.
                        ViewUtil.bindDataToHtml(this, showDataMap, "epnamequery");
                    }
                }
            }
        }
        if ("buyertype".equals(e.getProperty().getName())) {
            // Changing the buyer type clears the tax number and id code, since values entered for
            // the old type no longer apply.
            this.getModel().setValue("taxno", "");
            this.getModel().setValue("idcode", "");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        // Only save and submit are checked; the first failing check's message is shown and the
        // operation is cancelled.
        if ("save".equals(operate.getOperateKey()) || "submit".equals(operate.getOperateKey())) {
            String errorMsg = dealCheckBuyerInfoMethod();
            if (StringUtils.isNotBlank(errorMsg)) {
                getView().showErrorNotification(errorMsg);
                args.setCancel(true);
            }
        }
    }

    /**
     * Runs the checks in order and returns the first failing message, or null when all pass.
     * Limits are 100 characters for the name, 20 for the tax number, 150 for the bank and 120 for
     * the address, and blank values pass. For example, a 101-character name returns the name
     * message even if later fields are also too long.
     */
    private String dealCheckBuyerInfoMethod() {
        String buyerName = ((OrmLocaleValue) getModel().getValue("name")).getLocaleValue();
        if (org.apache.commons.lang3.StringUtils.isNotBlank(buyerName) && buyerName.length() > 100) {
            return ApiErrCodeEnum.INVOICE_OPEN_BUYERNAME_CHECK.getMsg();
        }
        String buyerTaxNo = (String) getView().getModel().getValue("taxno");
        if (org.apache.commons.lang3.StringUtils.isNotBlank(buyerTaxNo) && buyerTaxNo.length() > 20) {
            return ApiErrCodeEnum.INVOICE_OPEN_BUYERID_CHECK.getMsg();
        }

        String openUseBank = (String)getView().getModel().getValue("openingbank");
        if (org.apache.commons.lang3.StringUtils.isNotBlank(openUseBank) && openUseBank.length() > 150) {
            String errorMsg = String.format(ResManager.loadKDString("银行账号的长度超过了:%s个字符", "InvoiceSettingEditPlugin_6", "imc-bdm-formplugin"), 150);
            return errorMsg;
        }
        String invoiceAddr = (String)getView().getModel().getValue("addr");
        if (org.apache.commons.lang3.StringUtils.isNotBlank(invoiceAddr) && invoiceAddr.length() > 120) {
            String errorMsg = String.format(ResManager.loadKDString("地址电话的长度超过了:%s个字符", "InvoiceSettingEditPlugin_5", "imc-bdm-formplugin"), 120);
            return errorMsg;
        }
        return null;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // The excluded ids gather customers already on this form's "cust" rows plus those on the
        // "cust" entry of every strategy visible to the organization.
        Set<Long> custIdSet = Sets.newHashSet();

        DynamicObjectCollection custOrders = getModel().getEntryEntity("cust");
        custOrders.forEach(o -> custIdSet.add(DynamicObjectUtil.getDynamicObjectLongValue(o.get("custom"))));

        long orgId = DynamicObjectUtil.getDynamicObjectLongValue(getModel().getValue("createorg"));
        // When no creating organization is set, its id reads as 0, and the current request's
        // organization is used instead.
        orgId = orgId == 0 ? RequestContext.get().getOrgId() : orgId;
        QFilter filter = ImcBaseDataHelper.getInvTitleFilter(orgId);
        DynamicObject[] issueArray = BusinessDataServiceHelper.load("bdm_invice_title_strate",
                PropertieUtil.getAllPropertiesSplitByComma("bdm_invice_title_strate", true),
                filter.toArray());
        for (DynamicObject issue : issueArray) {
            DynamicObjectCollection custArray = issue.getDynamicObjectCollection("cust");
            custArray.forEach(o -> custIdSet.add(DynamicObjectUtil.getDynamicObjectLongValue(o.get("custom"))));
        }

        Control control = (Control) event.getSource();
        // The exclusion filter is applied only when the picker belongs to the customer field.
        if (control.getKey().equals("custom")) {
            filter = new QFilter("id", "not in", custIdSet.toArray());
            List<QFilter> filterList = Lists.newArrayListWithExpectedSize(1);
            filterList.add(filter);
            event.setCustomQFilters(filterList);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        if(InvIssueTitleConstant.OTHER_FORM.equals(event.getActionId())) {
            TitleOtherItem otherItem = (TitleOtherItem)event.getReturnData();
            // A dialog closed without returning an item leaves the entry unchanged.
            if(Objects.nonNull(otherItem)) {
                setOtherItemToCache(otherItem);
            }
        }
    }

    /**
     * 设置其它详情记录到model中
     * @param otherItem 其它详情记录
     */
    private void setOtherItemToCache(TitleOtherItem otherItem) {
        // An edit writes back to the row stored in the item when the dialog was opened; any other
        // operate appends a new row.
        if("edit".equals(otherItem.getOperate())) {
            // 编辑
            setItem(otherItem, otherItem.getSelectRow());
        }
        else {
            // 增加
            int newEntryRow = getModel().createNewEntryRow("items");
            setItem(otherItem, newEntryRow);
        }
    }

    /**
     * 设置其它详情表中的字段
     * @param otherItem 其它详情记录
     * @param row entry行
     */
    private void setItem(TitleOtherItem otherItem, int row) {

        getModel().setValue("otherid",otherItem.getId(), row);
        getModel().setValue("itemaddr",otherItem.getAddr(), row);
        getModel().setValue("itemopeningbank",otherItem.getOpeningBank(), row);
        getModel().setValue("itemcontacts",otherItem.getContacts(), row);
        getModel().setValue("itemmobilephone",otherItem.getMobilePhone(), row);
        getModel().setValue("itememail",otherItem.getEmail(), row);
        getModel().setValue("itemredemail",otherItem.getRedEmail(), row);
        getModel().setValue("priority",otherItem.getPriority(), row);
        getModel().setValue("filter_tag",otherItem.getFilter(), row);
        // The default flag is stored as the string "1" or "0", which setOtherDefaultOrDeleteOrEdit
        // reads back with equals("1").
        getModel().setValue("isdefault",otherItem.getIsDefault() ? "1" : "0", row);
    }

    /**
     * 将选中的其它详情记录设为默认、删除或进入编辑屏幕
     * @param flag 标识; 0 设为默认, 1 删除, 其它 编辑
     */
    private void setOtherDefaultOrDeleteOrEdit(int flag) {
        DynamicObjectCollection collection = getView().getModel().getEntryEntity("items");
        EntryGrid entryGrid = this.getControl("items");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            return;
        }
        // When several rows are selected, only the first one is acted on.
        int row = selectRows[0];
        final DynamicObject object = collection.get(row);
        if(0 == flag) {
            // 设置为默认
            for (int i = 0; i < collection.size(); i++) {
                // Exactly one row ends up marked "1": with four rows and row 2 selected, rows 0, 1
                // and 3 are set to "0".
                getModel().setValue("isdefault", row ==i ? "1" : "0", i);
            }
        }
        else if(1 == flag) {
            // The row is deleted at once, without a confirmation prompt.
            getModel().deleteEntryRow("items", row);
        }
        else{
            // 编辑
            Map<String,Object> map=new HashMap<>(1);
            // The default flag is set separately from the stored "1"/"0" string, and the row index
            // rides in the bean so the returned item can be written back to the same row by
            // setItem.
            final TitleOtherItem otherItem = (TitleOtherItem) DynamicObjectUtil.dynamicObject2Bean(TitleOtherItem.class, object);
            otherItem.setIsDefault(object.getString("isdefault").equals("1"));
            otherItem.setSelectRow(row);
            map.put("operate","edit");
            map.put("row",row);
            map.put("otherItem",otherItem);
            ViewUtil.openDialog(this,map,InvIssueTitleConstant.OTHER_FORM,InvIssueTitleConstant.OTHER_FORM);
        }
    }
}
