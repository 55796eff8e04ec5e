/*
 * Binds an enterprise taxpayer record to an organization unit from a form. On a new form it fills
 * the organization fields from the caller's show parameters and copies country and, where present,
 * taxpayer type from the matching bos_org record. It also prepares a custom HTML search control:
 * its queryTitle event leads through clientCallBack to a company lookup, and its updateBuyerTaxNo
 * event fills the tax number and name. One uploaded attachment is tracked through the filename and
 * filepath fields. The btn_save item validates input and writes the enterprise base info,
 * organization link, qualification and invoice settings in one transaction; property changes
 * switch field visibility and the leqiid caption.
 */
package kd.imc.bdm.formplugin.enterpriseinfo;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeUploadEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.CommonConstant;
import kd.imc.bdm.common.constant.table.EnterPriseBaseInfoConstant;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.model.CompanyInfo;
import kd.imc.bdm.common.service.OpenInvoiceService;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.InputPermissionUtils;
import kd.imc.bdm.common.util.MetadataUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.bdm.formplugin.org.control.OrgEditControl;

/**
 * 企业关联主体
 */

public class EnterpriseInfoBindPlugin extends AbstractFormPlugin implements UploadListener {

    /**
     * Key of the custom HTML search control; it is both the target of bindDataToHtml and the
     * client callback name that clientCallBack matches.
     */
    private static final String customControlKey = "epnamequery";

    private static final Log LOGGER = LogFactory.getLog(EnterpriseInfoBindPlugin.class);
    /**
     * Page cache key for the last name typed in the search control; getSafeEnterpriseName falls
     * back to it when enterprisename is blank.
     */
    private static final String INPUT_NAME = "input_name";

    private static final String KEY_EP_QUALIFICATION = "epqualification";

    /**
     * Container for the tobacco dates; it is hidden on creation and shown only while the
     * qualification value is "1" or "2".
     */
    private static final String KEY_TOBACCO_DATE = "tobaccodate";

    private static final String KEY_TOBACCO_START_DATE = "tobaccostartdate";

    private static final String KEY_TOBACCO_END_DATE = "tobaccoenddate";

    @Override
    public void afterCreateNewData(EventObject e) {
        // The plain epname field is hidden; the enterprise name reaches the model through the
        // custom control's queryTitle event instead.
        getView().setVisible(Boolean.FALSE, "epname");
        initCustomControl();
        // The custom params are read without checks, so a key the caller did not pass puts null
        // into the matching model field.
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object parentName = customParams.get("parentName");
        Object number = customParams.get("number");
        Object name = customParams.get("name");

        Object orgId = customParams.get("orgId");
        IDataModel model = this.getModel();
        model.setValue("orgbasedatafield", orgId);
        model.setValue("orgcode", number);
        model.setValue("orgname", name);
        model.setValue("parentorg", parentName);
        model.setValue("orgid", orgId);
        getView().setVisible(Boolean.FALSE, KEY_TOBACCO_DATE);
        // The org number passed by the caller is the key used to look up country and taxpayer type
        // in bos_org.
        initCountryAreaMethod(number);

        visibleDelete();
        OrgEditControl.updateOrgNameAndNumber(this, orgId);
    }

    private void initCountryAreaMethod(Object number) {

        QFilter qFilter = new QFilter("number", "=", number);
        MainEntityType bosOrgEntityType = EntityMetadataCache.getDataEntityType("bos_org");
        String selectField = "country";
        // taxpayertype is requested only when the bos_org metadata declares it, so the load never
        // names a field the entity lacks.
        if (bosOrgEntityType.getProperty("taxpayertype") != null){
            selectField = selectField + ", taxpayertype";
        }
        DynamicObject bosOrgObject = BusinessDataServiceHelper.loadSingle("bos_org",selectField,qFilter.toArray());
        // If no bos_org row has this number, country_area and company_property keep their current
        // values.
        if (bosOrgObject != null){
            DynamicObject countryObject = bosOrgObject.getDynamicObject("country");
            if (countryObject != null){
                getModel().setValue("country_area",countryObject);
            }
            if(DynamicObjectUtil.checkDynamicObjectHasField(bosOrgObject,"taxpayertype")){
                getModel().setValue("company_property", bosOrgObject.getString("taxpayertype"));
            }
        }
    }

    /**
     * Ties the delete control to filename: a blank name hides it and any other value shows it.
     * Upload, delete and form creation all call this after changing filename.
     */
    private void visibleDelete() {
        Object fileName = getModel().getValue("filename");
        if (StringUtils.isBlank(fileName)) {
            getView().setVisible(Boolean.FALSE, "deletefile");
        } else {
            getView().setVisible(Boolean.TRUE, "deletefile");
        }
    }

    @Override
    public void beforeUpload(BeforeUploadEvent evt) {
        List<Map<String, Object>> attachInfos = evt.getAttachInfos();
        int size = attachInfos.size();
        // Only the first attachment is used; an empty list leaves the model unchanged.
        if (size > 0) {
            IDataModel model = getModel();
            Map<String, Object> map = attachInfos.get(0);
            setFileName(model, map);
        }
    }

    /**
     * Stores the display name as the file name followed directly by the size in KB, rounded
     * half-up to 2 decimals, then "kb". For example, "lic.pdf" with size 2048 gives 2048 / 1024 =
     * 2.00 and "lic.pdf2.00kb". A name over 100 characters throws and stops the upload. The size
     * must be numeric text, or the BigDecimal constructor throws NumberFormatException.
     */
    public void setFileName(IDataModel model, Map<String, Object> map) {
        Object fileSize = map.get("size");
        String fileName = String.valueOf(map.get("name"));
        if (fileName.length() > 100) {
            throw new KDBizException(ResManager.loadKDString("文件名长度过长","EnterpriseInfoBindPlugin_1",
                    "imc-bdm-formplugin"));
        }
        BigDecimal bigDecimal = new BigDecimal(String.valueOf(fileSize));
        bigDecimal = bigDecimal.divide(new BigDecimal("1024"), 2, RoundingMode.HALF_UP);
        model.setValue("filename", fileName + bigDecimal + "kb");
        visibleDelete();
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        // Only the first URL is kept in filepath; the delete click removes that file, and save
        // copies it to businesslicenseurl.
        if (urls.length > 0) {
            String url = (String) urls[0];
            IDataModel model = getModel();
            model.setValue("filepath", url);
        }
    }

    /**
     * Sends display options to the HTML search control: the search icon is hidden and the input
     * gets an underline-only border.
     */
    private void initCustomControl() {
        Map<String, Object> showDataMap = new HashMap<>(4);
        showDataMap.put("showSearchIcon", "none");
        showDataMap.put("inputStyle", "border: none; border-bottom: 1px solid #999;padding-bottom: 5px;");
        ViewUtil.bindDataToHtml(this, showDataMap, customControlKey);
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        String eventName = e.getEventName();
        String args = e.getEventArgs();
        switch (eventName){
            case "queryTitle" : {
                this.getModel().setValue("enterprisename", args);
                // Requesting a client callback on the control key makes the client answer through
                // clientCallBack, which then runs the company lookup for the name just stored.
                this.getView().addClientCallBack(customControlKey);
                getPageCache().put(INPUT_NAME, args);
                break;
            }
            case "updateBuyerTaxNo" : {
                confirmEnterprise(args);
                break;
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("advcontoolbarap1", "toolbarap", "advtoolbar", "deletefile");
        addClickListeners("upload", "deletefile");
        Button upload = this.getControl("upload");
        // The upload control must be a Button, or this cast throws ClassCastException; the plugin
        // registers itself to receive beforeUpload and afterUpload.
        upload.addUploadListener(this);
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // Only deletefile is handled here; with a blank filepath the click does nothing, and
        // filename is left unchanged.
        if ("deletefile".equals(key)) {
            IDataModel model = getModel();
            String filePath = (String) model.getValue("filepath");
            if (StringUtils.isNotBlank(filePath)) {
                // This removes the stored file and clears the displayed name and its path, then
                // hides the delete control again.
                FileServiceFactory.getAttachmentFileService().delete(filePath);
                model.setValue("filename", null);
                model.setValue("filepath", null);
                visibleDelete();
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Only the btn_save item is handled; other toolbar items just get the superclass
        // behaviour.
        if ("btn_save".equals(key)) {
            DynamicObjectCollection collect = this.getModel().getEntryEntity("usednameentry");
            // Any used-name row with an empty name stops the save before any write, and the tip
            // shows a 1-based row number: index 0 is reported as row 1.
            for (int i = 0; i < collect.size(); i++) {
                DynamicObject obj = collect.get(i);
                if (StringUtils.isEmpty(obj.getString("used_name"))) {
                    this.getView().showTipNotification(String.format(
                            ResManager.loadKDString("曾用名第%1$s行名称不能为空",
                                    "EnterpriseInfoBindPlugin_16",
                                    "imc-bdm-formplugin"), i + 1), CommonConstant.SHOW_TIPNOTIFICATION_TIME);
                    return;
                }
            }

            // Validating the tax number here, outside the transaction, throws on a blank value, a
            // bad length or a number already bound before anything is written. The upper-cased
            // result is kept for the follow-up step after the transaction.
            String taxNo = getSafeTaxNo(getModel());
            String enterpriseRole = (String) this.getView().getModel().getValue("enterpriserole");
            String issueChannel = (String) getModel().getValue("issuechannel");
            // Every failure inside marks the transaction for rollback, so the enterprise,
            // organization, qualification and invoice-setting writes of saveEnterpriseInfo are
            // undone together.
            try (TXHandle tx = TX.required()) {
                try {
                    saveEnterpriseInfo();
                    getView().close();
                } catch (KDBizException e1) {
                    tx.markRollback();
                    LOGGER.error("保存组织设备列表信息和存储设备信息失败，触发事务回滚", e1);
                    getView().showErrorNotification(e1.getMessage());
                    return;
                } catch (Throwable e1) {
                    tx.markRollback();
                    LOGGER.error("保存组织设备列表信息和存储设备信息失败，触发事务回滚", e1);
                    throw new KDBizException(ResManager.loadKDString("保存失败",
                            "EnterpriseInfoBindPlugin_3",
                            "imc-bdm-formplugin"));
                }
            }

            //直连渠道初始化乐企信息
            if (EnterPriseBaseInfoConstant.LQPT_CHANNEL_DIRECT.contains(issueChannel)) {
                // Reached only after a successful save, since both catch branches leave the
                // method. It uses the tax number and role read before the save, because the view
                // has already been closed by then.
                OrgEditControl.initLqptInfo(taxNo, enterpriseRole);
            }
        }
    }

    /**
     * Writes the qualification and tobacco dates to the enterprise info of the organization. It
     * must run after the organization's epinfo is set, because a new bdm_enterprise_info record is
     * linked through that object's primary key. An empty-string qualification is rejected, and the
     * value must be a String for the isTobaccoMark cast.
     */
    private void saveEpQualification(DynamicObject orgDynamicObject) {
        Object epQualification = this.getModel().getValue(KEY_EP_QUALIFICATION);
        Object tobaccoStartDate = this.getModel().getValue(KEY_TOBACCO_START_DATE);
        Object tobaccoEndDate = this.getModel().getValue(KEY_TOBACCO_END_DATE);
        if ("".equals(epQualification)) {
            throw new KDBizException(ResManager.loadKDString("请选择企业资质",
                    "EnterpriseInfoBindPlugin_4",
                    "imc-bdm-formplugin"));
        }
        DynamicObject epBaseInfo = orgDynamicObject.getDynamicObject("epinfo");
        DynamicObject epInfo = TaxUtils.getEpInfoByOrg(orgDynamicObject);
        if (epInfo == null) {
            epInfo = BusinessDataServiceHelper.newDynamicObject("bdm_enterprise_info");
            epInfo.set("epinfo",epBaseInfo.getPkValue());
        }

        // A non-tobacco qualification clears both dates. A tobacco one requires a start date,
        // while the end date may stay null.
        if (!TaxUtils.isTobaccoMark((String) epQualification)) {
            epInfo.set("tobaccoexpirestarttime", null);
            epInfo.set("tobaccoexpireendtime", null);
        } else {
            if (tobaccoStartDate == null) {
                throw new KDBizException(ResManager.loadKDString("请选择卷烟企业启用时间",
                        "EnterpriseInfoBindPlugin_5",
                        "imc-bdm-formplugin"));
            }
            epInfo.set("tobaccoexpirestarttime", tobaccoStartDate);
            epInfo.set("tobaccoexpireendtime", tobaccoEndDate);
        }
        epInfo.set("tobaccomark", epQualification);
        ImcSaveServiceHelper.save(epInfo);
    }

    /**
     * Fields are validated in this order: name, tax number, address and phone, then bank account.
     * The first failure throws before any record is saved.
     */
    private void saveEnterpriseInfo() {
        IDataModel model = getModel();
        String enterpriseName = getSafeEnterpriseName(model);
        String taxNo = getSafeTaxNo(model);
        Object addrtel = getSafeAddrTel(model);
        Object bankaccount = getSafeBankAccount(model);
        Object authtype = this.getModel().getValue("authtype");

        //组织单元更新企业信息
        DynamicObject org = BusinessDataServiceHelper.loadSingle(model.getValue("orgid"), "bdm_org");
        // Extension fields are filled on the loaded organization before it receives the new
        // enterprise link and is updated below.
        fillIsvField(org, "bdm_org");

        DynamicObject eObject = BusinessDataServiceHelper.newDynamicObject("bdm_enterprise_baseinfo");
        fillIsvField(eObject,"bdm_enterprise_baseinfo");
        eObject.set("name", enterpriseName);
        eObject.set("number", taxNo);
        eObject.set("org", org);
        // One timestamp serves as both creation and modification time of the new record.
        Date now = new Date();
        eObject.set("createtime", now);
        eObject.set("modifytime", now);
        eObject.set("invoiceaddr", addrtel);
        eObject.set("openuserbank", bankaccount);
        eObject.set("authtype", authtype);
        eObject.set("isvoucher", this.getModel().getValue("isvoucher"));
        eObject.set("taxusername", this.getModel().getValue("taxusername"));
        eObject.set("taxpassword", this.getModel().getValue("taxpassword"));
        eObject.set("country_area", this.getModel().getValue("country_area"));
        eObject.set("tax_city", this.getModel().getValue("tax_city"));
        eObject.set("company_property", this.getModel().getValue("company_property"));

        // Each used-name row on the form is copied as a new entry row of the new record, keeping
        // its name and date.
        DynamicObjectCollection usednameentry = eObject.getDynamicObjectCollection("usednameentry");
        DynamicObjectCollection collect = this.getModel().getEntryEntity("usednameentry");
        for (int i = 0; i < collect.size(); i++) {
            DynamicObject obj = collect.get(i);
            DynamicObject usedNameObject = usednameentry.addNew();
            usedNameObject.set("used_name", obj.getString("used_name"));
            usedNameObject.set("used_name_date", obj.get("used_name_date"));
        }

        Object businessLicenseUrl = model.getValue("filepath");
        // businesslicenseurl is set only when a file was uploaded, so a record without an upload
        // leaves that field unset.
        if (null != businessLicenseUrl) {
            eObject.set("businesslicenseurl", businessLicenseUrl);
        }
        String publicPerson = (String) model.getValue("publicperson");
        if (!StringUtils.isEmpty(publicPerson)) {
            // The CA signing legal-person name is limited to 10 characters; an empty value is
            // skipped rather than stored.
            if (publicPerson.length() > 10) {
                throw new KDBizException(ResManager.loadKDString("CA签章法人名称超长",
                        "EnterpriseInfoBindPlugin_6",
                        "imc-bdm-formplugin"));
            }
            eObject.set("publicperson", publicPerson);
        }

        String issueChannel = (String) this.getModel().getValue("issuechannel");
        eObject.set("issuechannel", issueChannel);

        // The channel check runs against the record before it is saved.
        OrgEditControl.checkAllEleIssueChannle(this, eObject);

        // The first saved object supplies the epid value on the form and becomes the
        // organization's epinfo; enterprisemainorg is set to "1" on the same organization.
        Object[] save = SaveServiceHelper.save(new DynamicObject[]{eObject});
        getModel().setValue("epid",((DynamicObject)save[0]).getPkValue());
        org.set("epinfo",save[0]);
        org.set("enterprisemainorg","1");

        // The qualification is saved before the organization update, and both run inside the
        // caller's transaction.
        saveEpQualification(org);
        SaveServiceHelper.update(org);
        // The tax number passed here is the upper-cased value, so the invoice settings are matched
        // and created with that form.
        saveAddrAndAccount(taxNo,addrtel, bankaccount);
        InputPermissionUtils.savePermission(org.getLong("id"));
    }

    /**
     * 扩展字段赋值
     */
    private void fillIsvField(DynamicObject orgDynamicObject,String entityKey){

        List<String> fieldList = MetadataUtil.getIsvEntityItems(entityKey);
        // 扩展字段赋值
        for (String field : fieldList) {
            try {
                Control control = this.getView().getControl(field);
                if (control != null) {
                    orgDynamicObject.set(field, this.getModel().getValue(field));
                }
            } catch (Exception e) {
                LOGGER.info("扩展字段设置错误{},{}", entityKey, field);
            }
        }
    }

    /**
     * A blank value is rejected. Length is measured with GBKUtils.getGBKLength rather than
     * String.length, and the limit is 100.
     */
    private Object getSafeBankAccount(IDataModel model) {
        Object bankaccount = model.getValue("bankaccount");
        if (StringUtils.isBlank(bankaccount)) {
            throw new KDBizException(ResManager.loadKDString("开户行及账号不能为空",
                    "EnterpriseInfoBindPlugin_7",
                    "imc-bdm-formplugin"));
        }
        Integer gbkLength = GBKUtils.getGBKLength(bankaccount.toString());
        if (gbkLength > 100) {
            throw new KDBizException(ResManager.loadKDString("开户行及账号长度过长",
                    "EnterpriseInfoBindPlugin_8",
                    "imc-bdm-formplugin"));
        }
        return bankaccount;
    }

    /**
     * Same rules as the bank account: the value must not be blank, and the limit is 100 by
     * GBKUtils.getGBKLength.
     */
    private Object getSafeAddrTel(IDataModel model) {
        Object addrtel = model.getValue("addrtel");
        if (StringUtils.isBlank(addrtel)) {
            throw new KDBizException(ResManager.loadKDString("地址电话不能为空",
                    "EnterpriseInfoBindPlugin_9",
                    "imc-bdm-formplugin"));
        }
        Integer gbkLength = GBKUtils.getGBKLength(addrtel.toString());
        if (gbkLength > 100) {
            throw new KDBizException(ResManager.loadKDString("地址电话长度过长",
                    "EnterpriseInfoBindPlugin_10",
                    "imc-bdm-formplugin"));
        }
        return addrtel;
    }

    /**
     * The checks run on the value as entered, including the binding lookup; only the returned
     * value is upper-cased.
     */
    private String getSafeTaxNo(IDataModel model) {
        String taxNo = (String) model.getValue("taxno");
        check(taxNo);
        return taxNo.toUpperCase();
    }

    /**
     * When enterprisename is blank, the name typed in the search control, cached by queryTitle, is
     * used. The result must not be blank and is limited to 50 characters.
     */
    private String getSafeEnterpriseName(IDataModel model) {
        String enterpriseName = (String) model.getValue("enterprisename");
        if (StringUtils.isBlank(enterpriseName)) {
            enterpriseName = getPageCache().get(INPUT_NAME);
        }
        if (StringUtils.isBlank(enterpriseName)) {
            throw new KDBizException(ResManager.loadKDString("请填入企业名称",
                    "EnterpriseInfoBindPlugin_11",
                    "imc-bdm-formplugin"));
        }
        if (enterpriseName.length() > 50) {
            throw new KDBizException(ResManager.loadKDString("企业名称长度过长",
                    "EnterpriseInfoBindPlugin_12",
                    "imc-bdm-formplugin"));
        }
        return enterpriseName;
    }

    /**
     * All invoice settings for the tax number are first set to ischeck "0", then a new one is
     * saved with ischeck "1". After this call the new row is the only checked one for that number.
     */
    private void saveAddrAndAccount(String taxNo, Object addrtel, Object bankaccount) {
        DynamicObject[] invoiceSettings = BusinessDataServiceHelper.load("sim_invoice_setting", "ischeck",
                new QFilter("taxno", "=", taxNo).toArray());
        if (invoiceSettings.length != 0) {
            for (DynamicObject invoiceSetting : invoiceSettings) {
                invoiceSetting.set("ischeck", "0");
            }
            SaveServiceHelper.save(invoiceSettings);
        }
        // Both values were already checked as not blank in saveEnterpriseInfo, so when called from
        // there this branch always runs.
        if (StringUtils.isNotBlank(addrtel) || StringUtils.isNotBlank(bankaccount)) {
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("sim_invoice_setting");
            obj.set("invoiceaddr", addrtel);
            obj.set("openuserbank", bankaccount);
            obj.set("taxno", taxNo);
            obj.set("ischeck", "1");
            SaveServiceHelper.save(new DynamicObject[]{obj});
        }
    }

    /**
     * Accepted lengths are 15, 16, 17, 18 and 20; for example, a 19-character number is rejected.
     * A number already used as epinfo.number by any bdm_org is also rejected.
     */
    private void check(String taxNo) {
        if (StringUtils.isBlank(taxNo)) {
            throw new KDBizException(ResManager.loadKDString("请填入企业税号",
                    "EnterpriseInfoBindPlugin_13",
                    "imc-bdm-formplugin"));
        }
        int length = taxNo.length();
        if (length != 15 && length != 16 && length != 17 && length != 18 && length != 20) {
            throw new KDBizException(ResManager.loadKDString("税号长度有误，请重新输入",
                    "EnterpriseInfoBindPlugin_14",
                    "imc-bdm-formplugin"));
        }
        QFilter filter = new QFilter("epinfo.number", "=", taxNo);
        DynamicObject[] ids = BusinessDataServiceHelper.load("bdm_org", "id", filter.toArray());
        if (null != ids && ids.length > 0) {
            throw new KDBizException(ResManager.loadKDString("该税号已被其他企业绑定，请重新输入",
                    "EnterpriseInfoBindPlugin_15",
                    "imc-bdm-formplugin"));
        }
    }

    /**
     * 填充用户选中的购买方信息
     */
    public void confirmEnterprise(String args) {
        // args must be JSON with "tax" and "name" keys; a missing key sets null in the matching
        // field.
        JSONObject jsonObject = JSONObject.parseObject(args);
        this.getView().getModel().setValue("taxno", jsonObject.get("tax"));
        this.getView().getModel().setValue("enterprisename", jsonObject.get("name"));
    }

    /**
     * 前端回调
     */
    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        // Only the search control's callback is handled; it looks up companies by the name
        // queryTitle just stored in enterprisename.
        if (customControlKey.equals(e.getName())) {
            String enterprisename = (String) this.getModel().getValue("enterprisename");
            queryBuyerTitle(enterprisename, customControlKey);
        }
    }

    /**
     * 查询购买方信息
     */
    public void queryBuyerTitle(String buyerName, String key) {
        // Sends the queryTitle event key and the list of matching companies to the HTML control,
        // and caches the searched name under cacheBuyerName.
        Map<String, Object> showDataMap = new HashMap<>(4);
        // 前端事件key
        showDataMap.put("eventkey", "queryTitle");
        getPageCache().put("cacheBuyerName", buyerName);
        OpenInvoiceService openInvoiceService = new OpenInvoiceService();
        List<CompanyInfo> companyInfos = openInvoiceService.queryCompany(buyerName);
        showDataMap.put("companyInfos", companyInfos);
        ViewUtil.bindDataToHtml(this, showDataMap, key);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // The return data of any closed child form is stored as JSON in nextpagedata, including a
        // null return.
        Object returnData = e.getReturnData();
        this.getModel().setValue("nextpagedata", SerializationUtils.toJsonString(returnData));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // Only the first entry of the change set is read, so the new value is that of the first
        // changed row.
        Object newValue = e.getChangeSet()[0].getNewValue();
        if (KEY_EP_QUALIFICATION.equals(e.getProperty().getName())) {
            // Qualification values "1" and "2" show the tobacco date container; any other value,
            // including null, hides it.
            if ("1".equals(newValue) || "2".equals(newValue)) {

                getView().setVisible(Boolean.TRUE, KEY_TOBACCO_DATE);
            } else {
                getView().setVisible(Boolean.FALSE, KEY_TOBACCO_DATE);
            }
        }
        if("issuechannel".equals(key)) {
            // Issue channel "3" switches the leqiid caption to the user-unit label; any other
            // value restores the default label.
            if("3".equals(String.valueOf(newValue))) {
                ((TextEdit)this.getView().getControl("leqiid")).setCaption(new LocaleString(ResManager.loadKDString(
                    "使用单位乐企ID",
                    "OrgEditPlugin_59",
                    "imc-bdm-formplugin")));
            }else {
                ((TextEdit)this.getView().getControl("leqiid")).setCaption(new LocaleString(ResManager.loadKDString("乐企ID",
                    "OrgEditPlugin_60",
                    "imc-bdm-formplugin")));
            }
            
        }else if ("country_area".equals(key)){
            initShowTaxCityMethod();
        }

        if("authtype".equals(key)) {
            // Auth type "7" sets the same user-unit caption as issue channel "3". The two checks
            // are on different keys, so one event changes the caption at most once.
            if("7".equals(String.valueOf(newValue))) {
                ((TextEdit)this.getView().getControl("leqiid")).setCaption(new LocaleString(ResManager.loadKDString(
                        "使用单位乐企ID",
                        "OrgEditPlugin_59",
                        "imc-bdm-formplugin")));
            }else {
                ((TextEdit)this.getView().getControl("leqiid")).setCaption(new LocaleString(ResManager.loadKDString("乐企ID",
                        "OrgEditPlugin_60",
                        "imc-bdm-formplugin")));
            }

        }
    }

    /**
     * tax_city is shown only when the country name contains the localized "中国" string. With no
     * country selected, its visibility is left as it is.
     */
    private void initShowTaxCityMethod() {
        DynamicObject countryAreaObject = (DynamicObject)getModel().getValue("country_area");
        if (countryAreaObject != null){
            String name = countryAreaObject.getString("name");
            String countryName = ResManager.loadKDString("中国","OrgEditPlugin_61",
                    "imc-bdm-formplugin");
            if (StringUtils.isNotBlank(name) && name.contains(countryName)){
                getView().setVisible(Boolean.TRUE, "tax_city");
            }else {
                getView().setVisible(Boolean.FALSE, "tax_city");
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Runs again after data binding, so tax_city visibility matches the country already loaded
        // into the form.
        initShowTaxCityMethod();
    }
}
