/*
 * Drives the organization tax-info form. On creation it resolves the org id from the show
 * parameters (an org number or an org id) and caches it, and initData loads the bdm_org record and
 * its linked enterprise records into the model, setting control visibility by edit mode. Toolbar
 * clicks switch between view and edit mode, save, or apply for and renew a CA certificate. Saving
 * runs its checks first, then writes qualification, enterprise and org records in one transaction
 * through doSaveDB. Seller header rows are added, edited, deleted or made default through a dialog
 * and confirm callbacks, and each of these reloads the form through initData, with the page cache
 * carrying the org id and flags between requests.
 */
package kd.imc.bdm.formplugin.org;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeUploadEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.CommonConstant;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.constant.table.EnterPriseBaseInfoConstant;
import kd.imc.bdm.common.enums.CacheKeyEnum;
import kd.imc.bdm.common.helper.AllEInvoiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.service.CAService;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InputPermissionUtils;
import kd.imc.bdm.common.util.MetadataUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.bdm.formplugin.org.control.OrgEditControl;

/**
 * Implements UploadListener so the business licence upload button reports file name and size
 * before upload (beforeUpload) and the stored URL afterwards (afterUpload).
 */
public class OrgEditPlugin extends AbstractFormPlugin implements UploadListener {
    private final static Log LOGGER = LogFactory.getLog(OrgEditPlugin.class);

    private static final String KEY_SAVE = "save";
    private static final String KEY_EDIT = "edit";
    private static final String KEY_COTENT_FLEX = "cotentflex";
    /**
     * Page-cache key for the org id, stored as a decimal string. getCurrentEditOrg, reloads, saves
     * and deletes all parse it back, so afterCreateNewData must store it before any other handler
     * runs.
     */
    private static final String EDIT_ORGID = "OrgEditPluginOrgId";
    private static final String EVENT_UPDATE_BUYER_TAX_NO = "updateBuyerTaxNo";

    private static final String KEY_CA_CREATE = "createca";
    private static final String KEY_UPDATE_CA = "updateca";
    private static final String KEY_EP_QUALIFICATION = "epqualification";
    private static final String KEY_EP_DEFAULTEQUIPMENT = "defaultequipment";
    private static final String KEY_TOBACCO_DATE = "tobaccodate";
    private static final String KEY_TOBACCO_START_DATE = "tobaccostartdate";
    private static final String KEY_TOBACCO_END_DATE = "tobaccoenddate";

    private static final String KEY_INVOICE_SETTING_ADD = "invoicesettingadd";
    private static final String KEY_INVOICE_SETTING_DEFAULT = "setinvoicesettingdefault";
    private static final String KEY_INVOICE_SETTING_EDIT = "invoicesettingedit";
    private static final String KEY_INVOICE_SETTING_DELETE = "deleteinvoicesetting";
    /**
     * Form key of the seller-header dialog. It is also passed as the close-callback action id,
     * which is how closedCallBack recognises that dialog's return.
     */
    private static final String SIM_INVOICE_SETTING = "sim_invoice_setting_v1";

    /**
     * Page-cache flag that editEnterprise sets to "1". saveOrgInfo runs the name and tax-number
     * checks, and the delete-on-empty prompt, only when the flag holds "1".
     */
    private static final String NEED_SAVE_ENTERPRISE = "needSaveEnterprise";
    /**
     * Callback id of the confirm box that deleteOrgInfo shows; confirmCallBack matches on it
     * before removing all enterprise data.
     */
    private static final String DELETE_ORG_INFO = "deleteOrgInfo";
    /**
     * Marks that the user has clicked edit; the save branch of itemClick removes it again.
     */
    private static final String PAGE_CACHE_IS_EDIT = "isEdit";
    /**
     * Name of the delayed client callback that initCustomView schedules; clientCallBack matches on
     * it to disable the custom view input.
     */
    private static final String CLIENT_CALL_BACK_DISABLE_CUSTOM_VIEW = "disable_custom_view";
    private static final String KEY_SELLER_ADDR_FLEX = "saleraddrflexpanelap";
    private static final String EPNAME = "epname";
    private static final String TAX_NO = "taxno";
    private static final String PUBLIC_PERSON = "publicperson";
    /**
     * Localized yes label. The entry grid's ischeck column holds this text rather than a code, so
     * openInvoiceSettingView compares against it to turn the cell back into a boolean.
     */
    private static final String  getYES(){
        return ResManager.loadKDString("是", "OrgEditPlugin_39", "imc-bdm-formplugin", new Object[0]);
    }

    /**
     * Model fields trimmed by formatData before a save. Each of them must hold a non-null value at
     * that point, because formatData calls toString on it.
     */
    private static final String[] FORMAT_DATA = {"epname", "taxno", "publicperson"};

    /**
     * Reloads the org on every call. A first query on bdm_org by the cached id, selecting only id,
     * tests that the org exists; then the full record is loaded by primary key. Returns null when
     * no org has that id. A missing cache entry makes Long.parseLong throw.
     */
    private DynamicObject getCurrentEditOrg() {
        String orgEditPluginOrgId = getPageCache().get(EDIT_ORGID);
        // 前台初始化缓存一下 这个需要组织的id 后面会根据这个id 查询出对应的组织
        DynamicObject obj = BusinessDataServiceHelper.loadSingle("bdm_org", "id", new QFilter("id", "=", Long.parseLong(orgEditPluginOrgId)).toArray());
        if (obj == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(obj.getPkValue(), "bdm_org");
    }

    @Override
    public void registerListener(EventObject e) {
        // The upload button needs addUploadListener as well as the click registration, so that
        // beforeUpload and afterUpload receive its events.
        addItemClickListeners("toolbarap", "advtoolbar");
        addClickListeners("upload", "deletefile");
        addClickListeners(KEY_INVOICE_SETTING_ADD, KEY_INVOICE_SETTING_DEFAULT, KEY_INVOICE_SETTING_EDIT, KEY_INVOICE_SETTING_DELETE, KEY_SAVE);
        Button upload = getControl("upload");
        upload.addUploadListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // An orgNumber parameter takes precedence. Otherwise orgId must be present, because
        // String.valueOf(null) gives "null" and parseLong would then throw.
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        long orgId;
        String orgNumber = (String) customParams.get("orgNumber");
        if (StringUtils.isNotBlank(orgNumber)) {
            DynamicObject org = BusinessDataServiceHelper.loadSingle("bdm_org", "", new QFilter("number", "=", orgNumber).toArray());
            // An unknown org number stops form creation with a business exception instead of
            // opening an empty form.
            if (org == null) {
                throw new KDBizException(ResManager.loadKDString("组织不存在", "OrgEditPlugin_1", "imc-bdm-formplugin", new Object[0]));
            }
            orgId = DynamicObjectUtil.getDynamicObjectLongValue(org.getPkValue());
        } else {
            orgId = Long.parseLong(String.valueOf(customParams.get("orgId")));
        }
        // The id has to be cached before initData, because initData and getCurrentEditOrg read it
        // from the page cache rather than from their argument.
        getPageCache().put(EDIT_ORGID, String.valueOf(orgId));
        initData(orgId, false);
        // Runs after initData because its query filters on the taxno model value that initData
        // fills in.
        initAddr();
        // Depends on the filename value that fillCAData sets inside initData.
        visibleDelete();
        OrgEditControl.updateOrgNameAndNumber(this, orgId);
        Object issueChannel = getModel().getValue("issuechannel");
        Object rimChannel = getModel().getValue("authtype");
        // The caption uses the combined wording when either the issue channel is "3" or the auth
        // type is "7". propertyChanged later tests each of the two fields on its own.
        boolean isLQPTCombine = "3".equals(issueChannel) || "7".equals(rimChannel);
        if (isLQPTCombine) {
            ((TextEdit)getView().getControl("leqiid")).setCaption(new LocaleString(ResManager.loadKDString("使用单位乐企ID", "OrgEditPlugin_59", "imc-bdm-formplugin", new Object[0])));
        }else{
            ((TextEdit)getView().getControl("leqiid")).setCaption(new LocaleString(ResManager.loadKDString("乐企ID", "OrgEditPlugin_60", "imc-bdm-formplugin", new Object[0])));
        }
    }

    /**
     * 初始化页面数据
     * @param orgId   orgId 主键id
     * @param isEditMode 是否是编辑模式
     */
    private void initData(Long orgId,Boolean isEditMode) {
        // The org comes from the cached id, not from orgId. orgId is used only for the
        // qualification lookup and the orgbasedatafield value.
        DynamicObject orgDynamicObject = getCurrentEditOrg();
        if (orgDynamicObject == null) {
            getView().showTipNotification(ResManager.loadKDString("组织不存在", "OrgEditPlugin_1", "imc-bdm-formplugin", new Object[0]), CommonConstant.SHOW_TIPNOTIFICATION_TIME);
            return;
        }
        // 非编辑模式展示编辑按钮
        getView().setVisible(!isEditMode, KEY_EDIT);
        // 默认设置保存按钮 编辑时才可以保存
        getView().setVisible(isEditMode, KEY_SAVE);
        // 用来控制initAddr 销方信息显示或者隐藏
        getView().setVisible(isEditMode, "cardentryfixrowap");

        IDataModel model = this.getModel();
        String taxName = null;
        String taxNo = orgDynamicObject.getString("epinfo.number");
        // 纳税人名称默认显示
        getView().setVisible(Boolean.TRUE, EPNAME);
        // 纳税人名称默认不能编辑 后续如果开启信息权限页面会默认变成可编辑的
        getView().setEnable(Boolean.FALSE, EPNAME);
        // 纳税人识别号默认不能编辑 后续如果开启信息权限页面会默认变成可编辑的
        getView().setEnable(Boolean.FALSE, TAX_NO);
        // 组织默认不能编辑
        getView().setEnable(Boolean.FALSE, "orgbasedatafield");
        // 用来标志用户有没有权限修改初始化隐藏
        getView().setVisible(Boolean.FALSE, "flexcustomview");
        // When the org has no default terminal, the field is hidden instead of being filled.
        String terminalNo = orgDynamicObject.getString("defaultterminal");
        if (StringUtils.isEmpty(terminalNo)) {
            getView().setVisible(Boolean.FALSE, "defaultterminal");
        } else {
            model.setValue("defaultterminal", terminalNo);
        }
        // 初始化组织数据 纳税人信息只初始化非编辑状态的
        initOrgAndEnterpriseData(orgDynamicObject, model, isEditMode);
        initEpQualification(orgId);
        taxName = orgDynamicObject.getString("epinfo.name");
        model.setValue(EPNAME, taxName);
        model.setValue(TAX_NO, taxNo);
        model.setValue("orgbasedatafield", orgId);
        // Country, tax city and company property are read only when the org links an enterprise.
        // The link is reloaded in full as bdm_enterprise_baseinfo by its id before those fields
        // are read.
        DynamicObject epInfoObject = orgDynamicObject.getDynamicObject("epinfo");
        // 企业信息上配置了地区就不去取组织的地区信息了
        if (epInfoObject != null) {
            Long epInfoId = epInfoObject.getLong("id");
            epInfoObject = BusinessDataServiceHelper.loadSingle(epInfoId, "bdm_enterprise_baseinfo");
            DynamicObject countryArea = epInfoObject.getDynamicObject("country_area");
            // Fallback chain for the region: the enterprise's country_area first; failing that,
            // the matching bos_org's country; when neither exists, the field is left as it was.
            if(countryArea == null){
                // 地区默认取组织上的
                DynamicObject bosOrgObject = getBosOrgObject(orgDynamicObject.getString("number"));
                if(bosOrgObject != null){
                    DynamicObject countryObject = bosOrgObject.getDynamicObject("country");
                    if(countryObject != null){
                        model.setValue("country_area", countryObject);
                    }
                }
            }else{
                model.setValue("country_area", countryArea);
            }
            // 税务城市
            DynamicObject taxCity = epInfoObject.getDynamicObject("tax_city");
            model.setValue("tax_city", taxCity);
            // 企业性质
            String company_property = epInfoObject.getString("company_property");
            // A blank company property falls back to bos_org's taxpayertype, but only when the
            // bos_org entity actually has that field.
            if(StringUtils.isNotBlank(company_property)){
                model.setValue("company_property", company_property);
            }else{
                // 取组织上的
                DynamicObject bosOrgObject = getBosOrgObject(orgDynamicObject.getString("number"));
                if(bosOrgObject != null && DynamicObjectUtil.checkDynamicObjectHasField(bosOrgObject,"taxpayertype")){
                    model.setValue("company_property", bosOrgObject.getString("taxpayertype"));
                }
            }
        }
        // Both taxpayer values are cached. openInvoiceSettingView sends CURRENT_TAX_NO to the
        // dialog, and "epname" is the name that saveEnterprise later writes, which customEvent can
        // replace with the name typed in the custom view.
        getPageCache().put(OrgEditControl.CURRENT_TAX_NAME, taxName);
        getPageCache().put(OrgEditControl.CURRENT_TAX_NO, taxNo);
        getPageCache().put("epname", taxName);
        fillCAData(orgDynamicObject);
        fillUsedName(orgDynamicObject);
        // ISV extension fields are loaded from the org first and the enterprise second. A field
        // name present on both entities therefore ends up with the enterprise's value.
        loadIsvField(orgDynamicObject, "bdm_org");
        Object enterprise = orgDynamicObject.get("epinfo");
        if(enterprise != null){
            DynamicObject dynamicObject = (DynamicObject)enterprise;
            DynamicObject enInfoDynamicObject = BusinessDataServiceHelper.loadSingle(dynamicObject.getPkValue(),  "bdm_enterprise_baseinfo");
            loadIsvField(enInfoDynamicObject, "bdm_enterprise_baseinfo");
        }
        initAllEInvoice(orgDynamicObject);
        // 判断当前组织当前用户没有对应的权限 默认是不给修改的 但是可以修改初始化设置的
        if (InputPermissionUtils.checkAuth(taxNo)) {
            // 纳税人名称
            getView().setEnable(Boolean.FALSE, EPNAME);
            // 纳税人识别号
            getView().setEnable(Boolean.FALSE, TAX_NO);
        }
        // The electronic schedule field is shown only when the config value stored under
        // ELE_SCHEDULE_CONFIG's type and key equals that type string.
        boolean visible = CacheKeyEnum.ELE_SCHEDULE_CONFIG.getConfigType()
            .equals(ImcConfigUtil.getValue(CacheKeyEnum.ELE_SCHEDULE_CONFIG.getConfigType(),
                CacheKeyEnum.ELE_SCHEDULE_CONFIG.getConfigKey()));
        getView().setVisible(visible, "eleschedule");
        // Binds the device dropdown for the cached org and then shows the terminal for the
        // selected device. This call passes true as the last argument, while propertyChanged
        // passes false.
        EquipmentUtil.bindDevNoByOrg(this, KEY_EP_DEFAULTEQUIPMENT, Long.valueOf(getPageCache().get(EDIT_ORGID)), null);
        EquipmentUtil.showOrgEditTerminalNo(this, (String)getModel().getValue(KEY_EP_DEFAULTEQUIPMENT),
            (String)getModel().getValue(TAX_NO), "defaultterminal", orgDynamicObject, true);
    }

    /**
     * Loads in two steps: a bos_org query by number with no selected fields tests existence, then
     * the full record is loaded by primary key. Returns null when no bos_org has that number.
     */
    private DynamicObject getBosOrgObject(String number){
        DynamicObject bosOrgObject = BusinessDataServiceHelper.loadSingle("bos_org", "", new QFilter("number", "=", number).toArray());
        if(bosOrgObject != null){
            bosOrgObject = BusinessDataServiceHelper.loadSingle(bosOrgObject.getPkValue(), "bos_org");
        }
        return bosOrgObject;
    }

    /**
     * 初始化全电发票相关信息
     */
    private void initAllEInvoice(DynamicObject orgDynamicObject) {
        IDataModel model = this.getModel();
        DynamicObject epInfo = orgDynamicObject.getDynamicObject("epinfo");
        if (epInfo != null) {
            // Issue channel, role and the leqi fields come only from the org's linked enterprise.
            // Without one they keep their current model values.
            model.setValue("issuechannel", epInfo.getString("issuechannel"));
            model.setValue("enterpriserole", epInfo.getString("enterpriserole"));
            DynamicObject accessEpInfo = epInfo.getDynamicObject("accessepinfo");
            if (accessEpInfo != null) {
                model.setValue("accesstaxno", accessEpInfo.getString("number"));
            }
            model.setValue("leqiid", epInfo.getString("leqiid"));
            model.setValue("leqisecret", epInfo.getString("leqisecret"));
            model.setValue("leqiurl", epInfo.getString("leqiurl"));
            model.setValue("accessleqiid",epInfo.getString("accessleqiid"));
        }
        // Each account returned for the org becomes a dropdown option, used as both value and
        // label. With an empty list the dropdown options are left unchanged.
        List<String> accounts = AllEInvoiceHelper.queryIssueAllEAccount(orgDynamicObject);
        if (accounts.size() > 0) {
            HashMap<String, String> map = new HashMap<>();
            for (String account : accounts) {
                map.put(account, account);
            }
            ViewUtil.setDropDownViewData(this, "alleinvoiceaccount", map);
        }
        // The selected account is read from the org's alleaccount reference, which doSaveDB stores
        // from AllEInvoiceHelper.queryAccount.
        Object account = orgDynamicObject.get("alleaccount");
        if (null != account) {
            String accountNo = ((DynamicObject) account).getString("alleinvoiceaccount");
            model.setValue("alleinvoiceaccount", accountNo);
        }
    }

    /**
     * 获取销方资质信息
     *
     * @param orgId 组织id
     */
    private void initEpQualification(Long orgId) {
        // Reads the enterprise info record for the org. The tobacco date group is filled and shown
        // only when TaxUtils.isTobaccoMark accepts the stored mark. Without a record the group is
        // hidden and qualification and authtype are left unchanged.
        DynamicObject epInfoByOrg = TaxUtils.getEpInfoByOrg(orgId);
        if (epInfoByOrg != null) {
            String tobaccoMark = epInfoByOrg.getString("tobaccomark");
            // fillCAData later in initData sets authtype again from the org's epinfo, so that
            // value is the one left on the form.
            getView().getModel().setValue("authtype", epInfoByOrg.getDynamicObject("epinfo").getString("authtype"));
            getView().getModel().setValue(KEY_EP_QUALIFICATION, tobaccoMark);
            if (TaxUtils.isTobaccoMark(tobaccoMark)) {
                getView().getModel().setValue(KEY_TOBACCO_START_DATE, epInfoByOrg.getDate("tobaccoexpirestarttime"));
                getView().getModel().setValue(KEY_TOBACCO_END_DATE, epInfoByOrg.getDate("tobaccoexpireendtime"));
                getView().setVisible(Boolean.TRUE, KEY_TOBACCO_DATE);
            } else {
                getView().setVisible(Boolean.FALSE, KEY_TOBACCO_DATE);
            }
        } else {
            getView().setVisible(Boolean.FALSE, KEY_TOBACCO_DATE);
        }
    }

    /**
     * 初始化组织和企业基本信息
     *
     * @param orgDynamicObject 组织信息
     * @param model            模型
     */
    private void initOrgAndEnterpriseData(DynamicObject orgDynamicObject, IDataModel model,Boolean isEditMode) {
        model.setValue("number", orgDynamicObject.getString("number"));
        model.setValue("name", orgDynamicObject.getString("name"));
        model.setValue("parentname", orgDynamicObject.getString("parentname"));
        // hasAuth is true when any bdm_invoice_permission row with authstate "1" points at this
        // org's enterprise. It is cached as "1" or "0".
        QFilter authQfilter = new QFilter("authstate", "=", "1").and("epinfo", "=", DynamicObjectUtil.getDynamicObjectLongValue(orgDynamicObject.get("epinfo")));
        boolean hasAuth = QueryServiceHelper.exists("bdm_invoice_permission", authQfilter.toArray());
        getPageCache().put("hasAuth", hasAuth ? "1" : "0");
        getView().setVisible(isEditMode, KEY_SAVE);
        getView().setEnable(isEditMode, KEY_COTENT_FLEX);
        // Without such a row the taxpayer fields take the editable path: editEnterprise sets
        // NEED_SAVE_ENTERPRISE and shows the custom name view. With one, the plain name field
        // stays and the custom view is hidden.
        if (!hasAuth) {
            // 编辑纳税人信息模式 根据编辑判断纳税人名称和纳税人识别号是否可编辑
            editEnterprise(isEditMode);
            // 如果第一次进来 就去初始化这个销方自定义组件 不然要下一次请求了
            if (StringUtils.isEmpty(getPageCache().get("hasInitCustomView"))) {
                initCustomView(orgDynamicObject);
            }
            getPageCache().put("hasInitCustomView", "hasInitCustomView");
        }else{
            // 显示纳税人名称
            getView().setVisible(Boolean.TRUE, EPNAME);
            // 隐藏销方自定义组件
            getView().setVisible(Boolean.FALSE, "flexcustomview");
        }
        // 如果不是主组织 不允许设置默认的税务信息
        if (!"1".equals(orgDynamicObject.getString("enterprisemainorg"))) {
            getView().setVisible(Boolean.FALSE, "advtoolbar");
        }
    }


    /**
     * 填充CA数据
     *
     * @param obj 组织信息
     */
    private void fillCAData(DynamicObject obj) {
        IDataModel model = this.getModel();
        model.setValue(PUBLIC_PERSON, obj.get("epinfo.publicperson"));
        model.setValue("authtype", obj.get("epinfo.authtype"));
        model.setValue("isvoucher", obj.get("epinfo.isvoucher"));
        model.setValue("check_type", obj.get("epinfo.check_type"));
        model.setValue("taxusername", obj.get("epinfo.taxusername"));
        model.setValue("taxpassword",obj.get("epinfo.taxpassword"));
        model.setValue("eleschedule",obj.get("epinfo.eleschedule"));
        // filename is the last segment after "/". For example, a/b/licence.pdf gives licence.pdf.
        // A URL with no "/" splits into one element and leaves filename unchanged.
        model.setValue("filepath", obj.get("epinfo.businesslicenseurl"));
        String businesslicenseurl = obj.getString("epinfo.businesslicenseurl");
        if (StringUtils.isNotBlank(businesslicenseurl)) {
            String[] split = businesslicenseurl.split("/");
            int length = split.length;
            if (length > 1) {
                getModel().setValue("filename", split[split.length - 1]);
            }
        }
        // castatus "0" stops here. Only "1" fills the validity range as start~end in yyyy-MM-dd
        // and sets the status to "1"; any other value leaves both fields as they are.
        if ("0".equals(obj.get("epinfo.castatus"))) {
            return;
        }
        if ("1".equals(obj.get("epinfo.castatus"))) {
            Date start = obj.getDate("epinfo.castarttime");
            Date endDate = obj.getDate("epinfo.caendtime");
            String startTime = DateUtils.format(start, "yyyy-MM-dd");
            String endTime = DateUtils.format(endDate, "yyyy-MM-dd");
            model.setValue("periodofdvalidity", startTime + "~" + endTime);
            model.setValue("cacertificatestatus", "1");

        }
    }

    /**
     * 编辑企业信息
     */
    private void editEnterprise(Boolean isEditMode) {
        // The flag stays in the page cache for the rest of the page's life, so later saves keep
        // running the enterprise checks.
        getPageCache().put(NEED_SAVE_ENTERPRISE, "1");
        // 纳税人识别号是否能编辑
        getView().setEnable(isEditMode, TAX_NO);
        // 默认隐藏纳税人名称
        getView().setVisible(Boolean.FALSE, EPNAME);
        // The taxpayer name is typed into the custom view instead of the epname text box, and the
        // custom view reports it back through customEvent.
        getView().setVisible(Boolean.TRUE, "flexcustomview");
    }


    /**
     * 初始化销方自定义组件
     * @param org 对应的组织信息
     */
    private void initCustomView(DynamicObject org) {
        // Seeds the cached name with the stored enterprise name, so saving without typing in the
        // custom view keeps the current name.
        getPageCache().put("epname", org.getString("epinfo.name"));
        Map<String, Object> showDataMap = new HashMap<>();
        CustomControl control = this.getControl(OrgEditControl.CUSTOM_VIEW_KEY_QUERY_TITLE);
        showDataMap.put("buyerNameTxt", org.getString("epinfo.name"));
        showDataMap.put("showSearchIcon", "none");
        showDataMap.put("inputStyle", "border: none; border-bottom: 1px solid #999; padding-bottom: 5px;");
        showDataMap.put("pageId", getView().getPageId());
        // The payload carries the current milliseconds, so each push differs from the previous
        // one.
        showDataMap.put("time", System.currentTimeMillis());
        control.setData(showDataMap);
        // clientCallBack runs 800 ms later and tells the custom view to disable its input, so the
        // name field starts read-only until edit is clicked.
        getView().addClientCallBack(CLIENT_CALL_BACK_DISABLE_CUSTOM_VIEW, 800);
        // 标志一下这个页面初始化过了
        getPageCache().put("setCustomViewInit", "setCustomViewInit");
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        String event = e.getEventName();
        String args = e.getEventArgs();
        // queryTitle puts the typed text into the model and echoes it back to the custom view. It
        // does not change the "epname" cache entry that saveEnterprise reads.
        if ("queryTitle".equals(event)) {
            getModel().setValue(EPNAME, args);
            getPageCache().put("queryTitle", args);
            OrgEditControl.sendToCustomViewQueryTitle(this, args);
        } else if (EVENT_UPDATE_BUYER_TAX_NO.equals(event)) {
            JSONObject argsJson = JSONObject.parseObject(args);
            String name = argsJson.getString("name");
            if (StringUtils.isEmpty(name)) {
                getModel().setValue(EPNAME, "");
                getPageCache().put("epname", "");
            } else {
                getModel().setValue(EPNAME, argsJson.get("name"));
                getModel().setValue(TAX_NO, argsJson.get("tax"));
                getPageCache().put("epname", argsJson.get("name").toString());
            }
        }
    }
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Only a "refresh" return from the seller-header dialog reloads the form. The reload uses
        // edit mode, so the form stays editable.
        if (closedCallBackEvent.getActionId().equals(SIM_INVOICE_SETTING)) {
            if ("refresh".equals(closedCallBackEvent.getReturnData())) {
                getView().showSuccessNotification(ResManager.loadKDString("保存销售方抬头信息成功", "OrgEditPlugin_4", "imc-bdm-formplugin", new Object[0]));
                getView().invokeOperation("refresh");
                initData(Long.valueOf(getPageCache().get(EDIT_ORGID)), true);
            }

        }
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent closedEvent) {
        String callBackId = closedEvent.getCallBackId();
        // Deletes the setting behind the first selected row. deleteInvoiceSetting has already
        // required a selection before it showed this confirm.
        if (KEY_INVOICE_SETTING_DELETE.equals(callBackId) && closedEvent.getResult() == MessageBoxResult.Yes) {
            EntryGrid entryGrid = getControl("sim_invoice_setting");
            int[] rows = entryGrid.getSelectRows();
            Object setId = getModel().getValue("setId", rows[0]);
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("sim_invoice_setting"), new Object[]{setId});
            getView().invokeOperation("refresh");
            getView().showSuccessNotification(ResManager.loadKDString("删除成功", "OrgEditPlugin_5", "imc-bdm-formplugin", new Object[0]));
            initData(Long.valueOf(getPageCache().get(EDIT_ORGID)), true);

        }
        // Removes the grid's settings first, then the enterprise records, then closes the form.
        if (DELETE_ORG_INFO.equals(callBackId) && closedEvent.getResult() == MessageBoxResult.Yes) {
            deleteAllInvoiceSetting();
            deleteEpInfo();
            this.getView().showTipNotification(ResManager.loadKDString("企业信息删除成功", "OrgEditPlugin_6", "imc-bdm-formplugin", new Object[0]), CommonConstant.SHOW_TIPNOTIFICATION_TIME);
            this.getView().close();
        }
    }

    private void deleteEpInfo() {
        // An id of 0 skips everything.
        long orgId = Long.parseLong(getPageCache().get(EDIT_ORGID));
        if (orgId != 0L) {
            DynamicObject orgInfo = BusinessDataServiceHelper.loadSingle(orgId, "bdm_org");
            // Deletes the base record, then its enterprise info and invoice permission rows. The
            // org is then detached by saving epinfo as 0 and enterprisemainorg as "0".
            Long epInfo = DynamicObjectUtil.getDynamicObjectLongValue(orgInfo.getDynamicObject("epinfo"));
            // 删除企业信息
            DeleteServiceHelper.delete("bdm_enterprise_baseinfo", new QFilter("id", "=", epInfo).toArray());
            DeleteServiceHelper.delete("bdm_enterprise_info", new QFilter("epinfo", "=", epInfo).toArray());
            DeleteServiceHelper.delete("bdm_invoice_permission", new QFilter("epinfo", "=", epInfo).toArray());
            // 清空企业信息
            orgInfo.set("epinfo", 0L);
            orgInfo.set("enterprisemainorg", "0");
            ImcSaveServiceHelper.save(orgInfo);
        }
    }

    /**
     * 删除销售方抬头信息
     *
     * @return 返回是否删除成功
     */
    private boolean deleteAllInvoiceSetting() {
        // Collects the setId of every grid row and deletes them in one call. Any exception is
        // caught and reported as false, and confirmCallBack goes on to deleteEpInfo either way.
        try {
            EntryGrid entryGrid = getControl("sim_invoice_setting");
            DynamicObject[] dataEntitys = entryGrid.getEntryData().getDataEntitys();
            List<Long> setIds = Lists.newArrayListWithCapacity(dataEntitys.length);
            for (DynamicObject dataEntity : dataEntitys) {
                setIds.add(dataEntity.getLong("setId"));
            }
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("sim_invoice_setting"), setIds.toArray());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        // Save order: trim the text fields, check the save permission, then write. The buttons and
        // the custom view then return to view mode and the edit flag is removed.
        if (KEY_SAVE.equals(key)) {
            formatData();
            PermissionHelper.checkPermission(this, ImcPermItemEnum.ITEM_SAVE);
            saveOrgInfo();
            getView().setVisible(Boolean.TRUE, KEY_EDIT);
            getView().setVisible(Boolean.FALSE, KEY_SAVE);
            // 通知定制视图禁用纳税人名称输入框
            OrgEditControl.sendToCustomViewDisableView(this, false);
            // 去除页面编辑标记
            getPageCache().remove(PAGE_CACHE_IS_EDIT);
        }  else if (KEY_CA_CREATE.equals(key)) {
            PermissionHelper.checkPermission(this, ImcPermItemEnum.IMC_APPLY_CA);
            createPdfCa();
        } else if (KEY_EDIT.equals(key)) {
            // Edit reloads the form in edit mode, shows the seller address panel, sets the edit
            // flag and enables the custom name input.
            initData(Long.valueOf(getPageCache().get(EDIT_ORGID)), true);
            getView().setVisible(Boolean.FALSE, KEY_EDIT);
            getView().setVisible(Boolean.TRUE, KEY_SELLER_ADDR_FLEX);
            getPageCache().put(PAGE_CACHE_IS_EDIT, "isEdit");
            // 通知定制视图启用纳税人名称输入框
            OrgEditControl.sendToCustomViewDisableView(this, true);
        } else if (KEY_UPDATE_CA.equals(key)) {
            PermissionHelper.checkPermission(this, ImcPermItemEnum.IMC_APPLY_CA);
            updateCa();
        }
    }

    /**
     * 更新ca
     */
    private void updateCa() {
        // Renewal is allowed only once the status field is "1", meaning a certificate was applied
        // for.
        Object cacertificatestatus = getModel().getValue("cacertificatestatus");
        if (!"1".equals(cacertificatestatus)) {
            getView().showTipNotification(ResManager.loadKDString("已申请CA证书，才可以进行更新CA", "OrgEditPlugin_7", "imc-bdm-formplugin", new Object[0]), CommonConstant.SHOW_TIPNOTIFICATION_TIME);
            return;
        }
        IDataModel model = this.getModel();

        Object taxno = model.getValue(TAX_NO);
        check(taxno,ResManager.loadKDString("税号","OrgEditPlugin_8", "imc-bdm-formplugin", new Object[0]));
        MsgResponse response = CAService.caUpdate((String) taxno);
        if(LOGGER.isInfoEnabled()){
            LOGGER.info(ResManager.loadKDString("CA续期返回：", "OrgEditPlugin_9", "imc-bdm-formplugin", new Object[0])
                    + JSONObject.toJSONString(response));
        }
        // On success the validity becomes today to today plus two calendar years, on the same
        // month and day. The range is only shown on the form, because saveEnterprise does not
        // write periodofdvalidity.
        if (ErrorType.SUCCESS.getCode().equals(response.getErrorCode())) {
            Date now = new Date();
            Calendar instance = Calendar.getInstance();
            instance.add(Calendar.YEAR, 2);
            String startTime = DateUtils.format(now, "yyyy-MM-dd");
            String endTime = DateUtils.format(instance.getTime(), "yyyy-MM-dd");
            model.setValue("periodofdvalidity", startTime + "~" + endTime);
            getView().showSuccessNotification(ResManager.loadKDString("更新CA成功", "OrgEditPlugin_10", "imc-bdm-formplugin", new Object[0]));
        } else {
            getView().showErrorNotification(String.format(ResManager.loadKDString("更新CA失败：%s", "OrgEditPlugin_36", "imc-bdm-formplugin", new Object[0]), response.getErrorMsg()));
        }
    }

    /**
     * 申请ca
     */
    private void createPdfCa() {
        try {
            // Refuses a second application when the status is already "1".
            Object cacertificatestatus = getModel().getValue("cacertificatestatus");
            if ("1".equals(cacertificatestatus)) {
                getView().showTipNotification(ResManager.loadKDString("已申请CA证书，请勿重复申请", "OrgEditPlugin_12", "imc-bdm-formplugin", new Object[0]), CommonConstant.SHOW_TIPNOTIFICATION_TIME);
                return;
            }
            IDataModel model = this.getModel();
            Object epname = model.getValue(EPNAME);
            // Checks run in order: name, legal person, legal person length, tax number. The first
            // failure throws KDBizException, which the first catch shows as a tip.
            check(epname,ResManager.loadKDString("企业名称","OrgEditPlugin_40", "imc-bdm-formplugin", new Object[0]));
            Object publicperson = model.getValue(PUBLIC_PERSON);
            check(publicperson,ResManager.loadKDString("法人名称","OrgEditPlugin_41", "imc-bdm-formplugin", new Object[0]));
            checkPublicPersonNameLength(String.valueOf(publicperson));
            Object taxno = model.getValue(TAX_NO);
            check(taxno,ResManager.loadKDString("税号","OrgEditPlugin_42", "imc-bdm-formplugin", new Object[0]));
            // The legal person and licence URL are written to the enterprise before the CA call,
            // so they stay saved even when the application fails.
            saveCaRelateData(taxno,publicperson,getModel().getValue("filepath"));
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("CA申请参数：企业名称：%s,税号：%s,法人名称：%s", epname,taxno,publicperson));
            }
            MsgResponse response = CAService.caApply(String.valueOf(epname),String.valueOf(taxno),String.valueOf(publicperson));
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("CA申请返回：" + JSONObject.toJSONString(response));
            }
            if (ErrorType.SUCCESS.getCode().equals(response.getErrorCode())) {
                getView().showSuccessNotification(ResManager.loadKDString("申请CA成功", "OrgEditPlugin_17", "imc-bdm-formplugin", new Object[0]), 3000);
                // Only the form's status and validity change here. They reach the database when
                // saveEnterprise writes castatus on the next save.
                getModel().setValue("cacertificatestatus", "1");
                // ca默认两年
                String start = DateUtils.format(new Date(), "yyyy-MM-dd");
                Calendar instance = Calendar.getInstance();
                instance.add(Calendar.YEAR, 2);
                Date end = instance.getTime();
                String endTime = DateUtils.format(end, "yyyy-MM-dd");
                getModel().setValue("periodofdvalidity", start + "~" + endTime);
            } else {
                getView().showErrorNotification(String.format(ResManager.loadKDString("申请CA失败:%s", "OrgEditPlugin_37", "imc-bdm-formplugin", new Object[0]), response.getErrorMsg()));
            }
        } catch (KDBizException e) {
            LOGGER.error(e.getMessage(), e);
            this.getView().showTipNotification(e.getMessage());
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            getView().showErrorNotification(String.format(ResManager.loadKDString("申请CA失败:%s", "OrgEditPlugin_37", "imc-bdm-formplugin", new Object[0]), e.getMessage()));
        }
    }

    /**
     * 保存CA相关数据
     *
     * @param taxNo:
     * @param publicPerson:
     * @param businesslicenseurl:
     * @return void
     */
    public void saveCaRelateData(final Object taxNo, final Object publicPerson,Object businesslicenseurl) {
        // Finds the enterprise by tax number and updates the first match. Throws when none
        // matches, which createPdfCa catches and shows as a tip.
        DynamicObject[] enInfoDynamicObjects = BusinessDataServiceHelper.load("bdm_enterprise_baseinfo", "publicperson,businesslicenseurl", new QFilter("number", "=", taxNo).toArray());

        if (null == enInfoDynamicObjects || enInfoDynamicObjects.length == 0 ) {
            throw new KDBizException(String.format(ResManager.loadKDString("税号：%s,对应的企业信息为找到", "OrgEditPlugin_19", "imc-bdm-formplugin", new Object[0]) , taxNo));
        }

        DynamicObject enInfoDynamicObject = enInfoDynamicObjects[0];
        enInfoDynamicObject.set("publicperson", publicPerson);
        // The licence URL is written only when both the file name and the path are non-blank.
        if (StringUtils.isNotBlank(getModel().getValue("filename")) && StringUtils.isNotBlank(businesslicenseurl)) {
            enInfoDynamicObject.set("businesslicenseurl", businesslicenseurl);
        }
        SaveServiceHelper.update(enInfoDynamicObject);
    }

    /**
     * 检查法人名称长度
     *
     * @param name:
     * @return void
     */
    public void checkPublicPersonNameLength(String name) {
        // The limit is 16 as counted by GBKUtils.getGBKLength, not 16 Java characters. A null
        // value arrives here as the text "null", so callers that need a value must run check
        // first.
        Integer gbkLength = GBKUtils.getGBKLength(name);
        if (gbkLength > 16) {
            throw new KDBizException(ResManager.loadKDString("法人名称长度超长", "OrgEditPlugin_20", "imc-bdm-formplugin", new Object[0]));
        }
    }

    /**
     * 检查信息 通用
     *
     * @param param:
     * @param name:
     * @return void
     */
    public void check(final Object param, final String name) {
        // Throws when the value is blank, putting the field label into the localized not-empty
        // message.
        if (StringUtils.isBlank(param)) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s不能为空", "OrgEditPlugin_38", "imc-bdm-formplugin", new Object[0]), name));
        }
    }

    /**
     * 保存组织信息
     */
    private void saveOrgInfo() {
        // The org is loaded before validation, because doSaveDB and savePermission need it
        // afterwards.
        DynamicObject orgDynamicObject = getCurrentEditOrg();
        try {
            // 编辑企业信息
            if ("1".equals(getPageCache().get(NEED_SAVE_ENTERPRISE))) {
                String taxName = getPageCache().get("epname");
                String epname = (String)getModel().getValue(EPNAME);
                String taxNo = (String)getModel().getValue(TAX_NO);
                // Drops the cache entry keyed by the tax number plus that suffix before
                // validation.
                String key = taxNo + "fillCombineLeqiInfo";
                CacheHelper.remove(key);
                // 如果企业名称和企业编号都为空 删除企业信息
                boolean isDelete = deleteOrgInfo(epname, taxNo);
                if (isDelete){
                    return;
                }
                // 检查是否企业名称重复
                OrgEditControl.checkTaxName(this, taxName);
                // 检查纳税人识别号是否重复
                OrgEditControl.checkTaxNo(this, taxNo);
            }
        } catch (Exception kdBizException) {
            // Any validation failure becomes a tip and ends the save before anything is written.
            getView().showTipNotification(kdBizException.getMessage());
            // 校验失败不需要再保存下面的信息
            // 直接退出逻辑
            return;
        }
        // Failures inside doSaveDB are thrown on as KDBizException, so the success tip, the reload
        // and the permission caching run only after a committed save.
        doSaveDB(orgDynamicObject);
        getView().showSuccessNotification(ResManager.loadKDString("保存成功", "OrgEditPlugin_28", "imc-bdm-formplugin", new Object[0]), 2000);
        // Reloads in view mode; the permission data is then cached for the org's id.
        initData(Long.valueOf(getPageCache().get(EDIT_ORGID)), false);
        // 保存完企业信息 需要缓存信息权限数据
        InputPermissionUtils.savePermission(orgDynamicObject.getLong("id"));
    }

    /**
     * 默认设备为百望服务器时，必须选择默认终端
     */
    private void checkEquipmentAndTerminal(){
        String defaultEquipment = (String)getModel().getValue(KEY_EP_DEFAULTEQUIPMENT);
        String defaultTerminal = (String)getModel().getValue("defaultterminal");
        if (StringUtils.isNotEmpty(defaultEquipment)) {
            // Looks at the first equipment matching the device number and tax number. An equipment
            // type of "8" with no terminal chosen throws; doSaveDB runs this check first, so
            // nothing is written.
            DynamicObject[] equipmentSelectArr = EquipmentUtil.getEquipmentListByDevNo(defaultEquipment,
                (String)getModel().getValue(TAX_NO));
            if (equipmentSelectArr != null && equipmentSelectArr.length > 0
                && "8".equals(equipmentSelectArr[0].getString("equipmenttype"))
                && StringUtils.isEmpty(defaultTerminal)) {
                throw new KDBizException(
                    ResManager.loadKDString("默认设备为百望服务器时，请选择默认终端", "OrgEditPlugin_22", "imc-bdm-formplugin",
                        new Object[0]));
            }
        }
    }

    /**
     * 如果企业名称和企业编号都为空 删除企业信息
     *
     * @param taxName 纳税人名称
     * taxNo 纳税人识别号
     */
    private boolean deleteOrgInfo(String taxName,String taxNo){
        // Returning true only means the confirm was shown. Whether data is deleted depends on the
        // button chosen, handled in confirmCallBack.
        if (StringUtils.isBlank(taxName) && StringUtils.isBlank(taxNo)){
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(DELETE_ORG_INFO, this);
            Map<Integer, String> btnNameMaps = new HashMap<>(2);
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认删除", "OrgEditPlugin_23", "imc-bdm-formplugin", new Object[0]));
            btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("取消", "OrgEditPlugin_24", "imc-bdm-formplugin", new Object[0]));
            getView().showConfirm(ResManager.loadKDString("企业名称及企业税号同时为空，将会删除企业所有信息，是否确认删除？", "OrgEditPlugin_25", "imc-bdm-formplugin", new Object[0]), "", MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks, btnNameMaps);
            return true;
        }
        return false;
    }

    /**
     * 保存企业资质信息
     *
     * @param orgDynamicObject 组织信息
     */
    private void saveEpQualification(DynamicObject orgDynamicObject) {
        Object epQualification = getModel().getValue(KEY_EP_QUALIFICATION);
        Object tobaccoStartDate = getModel().getValue(KEY_TOBACCO_START_DATE);
        Object tobaccoEndDate = getModel().getValue(KEY_TOBACCO_END_DATE);
        // An empty-string qualification is rejected.
        if ("".equals(epQualification)) {
            throw new KDBizException(ResManager.loadKDString("请选择企业资质", "OrgEditPlugin_26", "imc-bdm-formplugin", new Object[0]));
        } else {
            DynamicObject epBaseInfo = orgDynamicObject.getDynamicObject("epinfo");
            DynamicObject epInfo = TaxUtils.getEpInfoByOrg(orgDynamicObject);
            // Creates the enterprise info record when the org has none, linking it to the org's
            // base enterprise by primary key.
            if (epInfo == null) {
                epInfo = BusinessDataServiceHelper.newDynamicObject("bdm_enterprise_info");
                epInfo.set("epinfo", epBaseInfo.getPkValue());
            }
            // A non-tobacco mark clears both tobacco dates. A tobacco mark requires a start date,
            // while the end date is stored as given, even null.
            if (!TaxUtils.isTobaccoMark((String) epQualification)) {
                epInfo.set("tobaccoexpirestarttime", null);
                epInfo.set("tobaccoexpireendtime", null);
            } else {
                if (tobaccoStartDate == null) {
                    throw new KDBizException(ResManager.loadKDString("请选择卷烟企业启用时间", "OrgEditPlugin_27", "imc-bdm-formplugin", new Object[0]));
                } else {
                    epInfo.set("tobaccoexpirestarttime", tobaccoStartDate);
                    epInfo.set("tobaccoexpireendtime", tobaccoEndDate);
                }
            }
            epInfo.set("tobaccomark", epQualification);
            ImcSaveServiceHelper.save(epInfo);
        }
    }

    /**
     * 正式保存
     *
     * @param orgDynamicObject 组织信息
     */
    private void doSaveDB(DynamicObject orgDynamicObject) {
        // 开启事务
        try (final TXHandle tx = TX.required()) {
            // Inside one transaction: equipment check, qualification save, org reload with ISV
            // fields and device, terminal and account values, enterprise save, then the org save
            // last. Any failure marks the transaction for rollback, so none of these writes
            // persist.
            try {
                // 检查默认设备和默认终端
                checkEquipmentAndTerminal();
                // step1:保存企业资质信息
                saveEpQualification(orgDynamicObject);

                // 加载组织并填充扩展字段
                DynamicObject org = BusinessDataServiceHelper.loadSingle(orgDynamicObject.get("id"), "bdm_org");
                fillIsvField(org,"bdm_org");
                // 默认设备和默认终端
                org.set("defaultdev", getModel().getValue(KEY_EP_DEFAULTEQUIPMENT));
                org.set("defaultterminal", getModel().getValue("defaultterminal"));
                String taxNo = (String) getModel().getValue(TAX_NO);
                String account = (String) getModel().getValue("alleinvoiceaccount");
                org.set("alleaccount", AllEInvoiceHelper.queryAccount(taxNo, account));
                // orgbasedatafield is set to the org's own id.
                org.set("orgbasedatafield", orgDynamicObject.get("id"));
                // 更新/新增企业信息
                saveEnterprise(orgDynamicObject);
                // 更新组织信息
                ImcSaveServiceHelper.save(org);
            } catch (KDBizException e) {
                tx.markRollback();
                LOGGER.error("保存组织设备列表信息和存储设备信息失败，触发事务回滚", e);
                // Business errors keep their own message; every other exception is replaced by a
                // generic save-failed message, with the cause only in the log.
                throw new KDBizException(e.getMessage());
            } catch (Exception e) {
                tx.markRollback();
                LOGGER.error("保存组织设备列表信息和存储设备信息失败，触发事务回滚", e);
                throw new KDBizException(ResManager.loadKDString("保存失败", "OrgEditPlugin_30", "imc-bdm-formplugin", new Object[0]));
            }
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        // Runs after binding, so tax_city visibility matches the country value that initData set.
        initShowTaxCityMethod();
    }

    /**
     * 是否展示税务地市
     */
    private void initShowTaxCityMethod(){
        // tax_city is shown when the country name contains the localized country name checked
        // here. A null country leaves the current visibility unchanged.
        DynamicObject countryAreaObject = (DynamicObject) getModel().getValue("country_area");
        if(countryAreaObject != null){
            String name = countryAreaObject.getString("name");
            String countryName = ResManager.loadKDString("中国", "OrgEditPlugin_61", "imc-bdm-formplugin", new Object[0]);
            if(StringUtils.isNotBlank(name) && name.contains(countryName)){
                getView().setVisible(Boolean.TRUE, "tax_city");
            }else{
                getView().setVisible(Boolean.FALSE, "tax_city");
            }
        }

    }


    /**
     * 保存企业信息
     *
     * @param orgDynamicObject:
     * @return void
     */
    private void saveEnterprise(final DynamicObject orgDynamicObject) {
        // The name comes from the page cache ("epname"), not the model. The org must link an
        // enterprise, because its primary key is read with no null check.
        String epname = getPageCache().get("epname");
        String taxno = (String)getModel().getValue(TAX_NO);
        DynamicObject dynamicObject = (DynamicObject)orgDynamicObject.get("epinfo");
        DynamicObject enInfoDynamicObject = BusinessDataServiceHelper.loadSingle(dynamicObject.getPkValue(), "bdm_enterprise_baseinfo");
        // ISV fields are filled first, so the explicit sets below override any field with the same
        // name.
        fillIsvField(enInfoDynamicObject, "bdm_enterprise_baseinfo");
        enInfoDynamicObject.set("name", epname);
        enInfoDynamicObject.set("number", taxno);
        // 更新法人名称
        Object publicPerson = getModel().getValue(PUBLIC_PERSON);
        // 检查法人名称长度
        checkPublicPersonNameLength(String.valueOf(publicPerson));
        enInfoDynamicObject.set(PUBLIC_PERSON, publicPerson);
        // The used-name entry is replaced as a whole: existing rows are cleared and every form row
        // with a non-empty name is copied with its date, while blank rows are dropped.
        DynamicObjectCollection collect = getModel().getEntryEntity("usednameentry");
        // 用名史
        DynamicObjectCollection usednameentry = enInfoDynamicObject.getDynamicObjectCollection("usednameentry");
        usednameentry.clear();
        for (DynamicObject obj : collect) {
            String used_name = obj.getString("used_name");
            if (!StringUtils.isEmpty(used_name)) {
                DynamicObject newObj = usednameentry.addNew();
                newObj.set("used_name", obj.get("used_name"));
                newObj.set("used_name_date", obj.get("used_name_date"));
            }
        }
        if (StringUtils.isNotBlank(getModel().getValue("filename")) && StringUtils.isNotBlank(getModel().getValue("filepath"))) {
            enInfoDynamicObject.set("businesslicenseurl", getModel().getValue("filepath"));
        }
        enInfoDynamicObject.set("castatus", getModel().getValue("cacertificatestatus"));
        enInfoDynamicObject.set("authtype", getModel().getValue("authtype"));
        String isvoucher = (String)getModel().getValue("isvoucher");
        enInfoDynamicObject.set("isvoucher", isvoucher);
        enInfoDynamicObject.set("check_type", getModel().getValue("check_type"));
        enInfoDynamicObject.set("taxusername", getModel().getValue("taxusername"));
        enInfoDynamicObject.set("taxpassword", getModel().getValue("taxpassword"));
        enInfoDynamicObject.set("eleschedule", getModel().getValue("eleschedule"));
        String issueChannel = (String)getModel().getValue("issuechannel");
        // The stored channel is read before it is overwritten, so the change test after the save
        // compares old and new.
        String oriIssueChannel = enInfoDynamicObject.getString("issuechannel");
        enInfoDynamicObject.set("issuechannel", issueChannel);
        // 校验全电开票渠道
        OrgEditControl.checkAllEleIssueChannle(this, enInfoDynamicObject);
        enInfoDynamicObject.set("country_area", getModel().getValue("country_area"));
        enInfoDynamicObject.set("tax_city", getModel().getValue("tax_city"));
        enInfoDynamicObject.set("company_property", getModel().getValue("company_property"));
        ImcSaveServiceHelper.save(enInfoDynamicObject);
        // initLqptInfo runs only when the channel actually changed and the new one is in
        // LQPT_CHANNEL_DIRECT.
        if (issueChannel != null && !issueChannel.equals(oriIssueChannel)
            && EnterPriseBaseInfoConstant.LQPT_CHANNEL_DIRECT.contains(issueChannel)) {
            OrgEditControl.initLqptInfo(taxno, (String)getModel().getValue("enterpriserole"));
        }

    }

    /**
     * 上传之前检查
     *
     * @param evt:
     * @return void
     */
    @Override
    public void beforeUpload(BeforeUploadEvent evt) {
        // Only the first attachment is examined. Names longer than 100 characters are rejected
        // before anything is set.
        List<Map<String, Object>> attachInfos = evt.getAttachInfos();
        int size = attachInfos.size();
        if (size > 0) {
            IDataModel model = this.getModel();
            Map<String, Object> map = attachInfos.get(0);
            Object fileSize = map.get("size");
            String fileName = String.valueOf(map.get("name"));
            if (fileName.length() > 100) {
                throw new KDBizException(ResManager.loadKDString("文件名长度过长", "OrgEditPlugin_31", "imc-bdm-formplugin", new Object[0]));
            }
            // 文件kb
            BigDecimal bigDecimal = (new BigDecimal(String.valueOf(fileSize))).divide(new BigDecimal("1024"), 2, RoundingMode.HALF_UP);
            model.setValue("filename", fileName + bigDecimal + "kb");
        }

    }

    /**
     * 上传之后 将文件按钮挂载文件相关信息
     *
     * @param evt :
     * @return void
     */
    @Override
    public void afterUpload(UploadEvent evt) {
        // Only the first URL is kept, in filepath. It reaches the enterprise when saveEnterprise
        // or saveCaRelateData runs.
        Object[] urls = evt.getUrls();
        if (urls.length > 0) {
            final String url = (String)urls[0];
            IDataModel model = this.getModel();
            model.setValue("filepath", url);
            visibleDelete();
        }
    }

    /**
     * 监听字段值改变
     *
     * @param e:
     * @return void
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // Only the first entry of the change set is read.
        Object newValue = e.getChangeSet()[0].getNewValue();
        if (KEY_EP_QUALIFICATION.equals(e.getProperty().getName())) {
            // The tobacco date group shows for qualification values "1" and "2" and hides for any
            // other value.
            if (!"1".equals(newValue) && !"2".equals(newValue)) {
                getView().setVisible(Boolean.FALSE, KEY_TOBACCO_DATE);
            } else {
                getView().setVisible(Boolean.TRUE, KEY_TOBACCO_DATE);
            }
        } else if (KEY_EP_DEFAULTEQUIPMENT.equals(e.getProperty().getName())) {
            // The org is reloaded from the database so the terminal lookup uses stored org data
            // together with the newly chosen device.
            DynamicObject orgDynamicObject = getCurrentEditOrg();
            EquipmentUtil.showOrgEditTerminalNo(this, (String)e.getChangeSet()[0].getNewValue(),
                (String)getModel().getValue(TAX_NO), "defaultterminal", orgDynamicObject, false);
        } else if("country_area".equals(key)){
            initShowTaxCityMethod();
        } else if("issuechannel".equals(key)){
            // The caption follows this field alone; afterCreateNewData also looks at authtype.
            if("3".equals(String.valueOf(newValue))){
                ((TextEdit)getView().getControl("leqiid")).setCaption(new LocaleString(ResManager.loadKDString("使用单位乐企ID", "OrgEditPlugin_59", "imc-bdm-formplugin", new Object[0])));
            }else{
                ((TextEdit)getView().getControl("leqiid")).setCaption(new LocaleString(ResManager.loadKDString("乐企ID", "OrgEditPlugin_60", "imc-bdm-formplugin", new Object[0])));
            }
        } else if("authtype".equals(key)){
            if("7".equals(String.valueOf(newValue))){
                ((TextEdit)getView().getControl("leqiid")).setCaption(new LocaleString(ResManager.loadKDString("使用单位乐企ID", "OrgEditPlugin_59", "imc-bdm-formplugin", new Object[0])));
            }else{
                ((TextEdit)getView().getControl("leqiid")).setCaption(new LocaleString(ResManager.loadKDString("乐企ID", "OrgEditPlugin_60", "imc-bdm-formplugin", new Object[0])));
            }
        }
    }

    /**
     * click事件
     *
     */
    @Override
    public void click(EventObject evt) {
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        if (key.equals(KEY_INVOICE_SETTING_ADD)) {
            openInvoiceSettingView(true);
        } else if (key.equals(KEY_INVOICE_SETTING_EDIT)) {
            openInvoiceSettingView(false);
        } else if (key.equals(KEY_INVOICE_SETTING_DELETE)) {
            deleteInvoiceSetting();
        } else if (key.equals(KEY_INVOICE_SETTING_DEFAULT)) {
            setInvoiceSettingDefault();
        }else if ("deletefile".equals(key)) {
            // Deletes the stored file and clears filename but keeps filepath. saveEnterprise
            // writes the licence URL only when both are non-blank, so the stored URL is then left
            // as it was.
            IDataModel model = this.getModel();
            String filePath = (String)model.getValue("filepath");
            if (StringUtils.isNotBlank(filePath)) {
                FileServiceFactory.getAttachmentFileService().delete(filePath);
                model.setValue("filename", null);
                visibleDelete();
            }
        }
    }

    /**
     * 控制删除可见
     */
    private void visibleDelete() {
        // The delete-file button is shown exactly when a file name is present.
        Object fileName = getModel().getValue("filename");
        if (StringUtils.isBlank(fileName)) {
            getView().setVisible(Boolean.FALSE, "deletefile");
        } else {
            getView().setVisible(Boolean.TRUE, "deletefile");
        }
    }

    /**
     * 删除销售方抬头信息
     */
    private void deleteInvoiceSetting() {
        // Counts the stored settings for the tax number. With 0 or 1 the deletion is refused, so
        // at least one always remains; the delete itself waits for the confirm in confirmCallBack.
        QFilter addrFilter = new QFilter("taxno", "=", getModel().getValue(TAX_NO));
        DynamicObject[] settings = BusinessDataServiceHelper.load("sim_invoice_setting", "id", addrFilter.toArray());
        if (settings.length <= 1) {
            getView().showTipNotification(ResManager.loadKDString("请至少保留一条销方信息", "OrgEditPlugin_32", "imc-bdm-formplugin", new Object[0]), 2000);
            return;
        }
        EntryGrid entryGrid = getControl("sim_invoice_setting");
        if (entryGrid.getSelectRows().length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "OrgEditPlugin_62", "imc-bdm-formplugin", new Object[0]), 2000);
            return;
        }
        ViewUtil.openNormalConfirm(this, ResManager.loadKDString("是否确认删除?", "OrgEditPlugin_33", "imc-bdm-formplugin", new Object[0]), KEY_INVOICE_SETTING_DELETE);

    }

    /**
     * 设为默认销售方抬头信息
     */
    private void setInvoiceSettingDefault() {
        EntryGrid entryGrid = this.getControl("sim_invoice_setting");
        int[] rows = entryGrid.getSelectRows();
        if (rows.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "OrgEditPlugin_62", "imc-bdm-formplugin", new Object[0]), 2000);
            return;
        }
        // The first selected row's setId is read before any writes.
        Object setId = getModel().getValue("setId", rows[0]);
        QFilter addrFilter = new QFilter("taxno", "=", getModel().getValue(TAX_NO));
        DynamicObject[] load = BusinessDataServiceHelper.load("sim_invoice_setting", "ischeck", addrFilter.toArray());
        // Every setting for the tax number is reset to "0" first, then the chosen one is saved as
        // "1", so at most one default is left.
        for (DynamicObject obj : load) {
            obj.set("ischeck", "0");
        }
        SaveServiceHelper.update(load);
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(setId, "sim_invoice_setting");
        obj.set("ischeck", "1");
        ImcSaveServiceHelper.save(obj);
        getView().invokeOperation("refresh");
        // The reload uses edit mode, so the form stays editable after changing the default.
        initData(Long.valueOf(getPageCache().get(EDIT_ORGID)), true);
        getView().showSuccessNotification(ResManager.loadKDString("设置默认成功", "OrgEditPlugin_34", "imc-bdm-formplugin", new Object[0]));
    }

    /**
     * 初始化销方
     */
    private void initAddr() {
        QFilter addrFilter = new QFilter("taxno", "=", getModel().getValue(TAX_NO));
        String fields = "id,taxno,invoiceaddr,openuserbank,ischeck,shop_referred,shop_no,filter,filter_tag";
        // Sorting by ischeck descending puts the stored default first.
        DynamicObjectCollection sellerAddrList = QueryServiceHelper.query("sim_invoice_setting", fields, addrFilter.toArray(), " ischeck desc");
        if (sellerAddrList.isEmpty()) {
            getView().setVisible(Boolean.FALSE, KEY_SELLER_ADDR_FLEX);
            return;
        }

        boolean isDefaultExists = false;
        int length = sellerAddrList.size();
        // Row index i assumes the entry starts empty; this method is called only from
        // afterCreateNewData, and each stored setting gets one row.
        for (int i = 0; i < length; i++) {
            getModel().createNewEntryRow("sim_invoice_setting");
            getModel().setValue("invoiceaddr", sellerAddrList.get(i).get("invoiceaddr"), i);
            getModel().setValue("openuserbank", sellerAddrList.get(i).get("openuserbank"), i);
            getModel().setValue("shop_referred", sellerAddrList.get(i).get("shop_referred"), i);
            getModel().setValue("shop_no", sellerAddrList.get(i).get("shop_no"), i);
            getModel().setValue("setId", sellerAddrList.get(i).get("id"), i);
            // The grid shows a localized yes or no label instead of the stored "1" or other code.
            getModel().setValue("ischeck", "1".equals(sellerAddrList.get(i).get("ischeck")) ? ResManager.loadKDString("是", "OrgEditPlugin_0","imc-bdm-formplugin", new Object[0]) : ResManager.loadKDString("否", "OrgEditPlugin_35", "imc-bdm-formplugin", new Object[0]), i);
            if ("1".equals(sellerAddrList.get(i).get("ischeck") + "")) {
                isDefaultExists = true;
            }
        }
        // When no stored setting is marked default, the first row is shown as yes and that setting
        // is saved as the default.
        if (!isDefaultExists && length > 0) {
            getModel().setValue("ischeck", ResManager.loadKDString("是", "OrgEditPlugin_0","imc-bdm-formplugin", new Object[0]), 0);
            DynamicObject main = BusinessDataServiceHelper.loadSingle(sellerAddrList.get(0).get("id"), "sim_invoice_setting");
            main.set("ischeck", "1");
            SaveServiceHelper.update(new DynamicObject[]{main});
        }
        getView().updateView();
    }

    /**
     * 填充用名史
     *
     * @param orgDynamicObject 组织信息
     */
    private void fillUsedName(DynamicObject orgDynamicObject) {
        // The enterprise's used-name entry comes back as one flat row per entry line. The form
        // entry is cleared first, and rows with empty names are skipped.
        QFilter filter = new QFilter("id", "=", DynamicObjectUtil.getDynamicObjectLongValue(orgDynamicObject.get("epinfo")));
        DynamicObjectCollection collect = QueryServiceHelper.query("bdm_enterprise_baseinfo","usednameentry.used_name as used_name,usednameentry.used_name_date as used_name_date", filter.toArray());
        getModel().deleteEntryData("usednameentry");
        for (DynamicObject obj : collect) {
            String usedName = obj.getString("used_name");
            if (StringUtils.isNotEmpty(usedName)) {
                int attachIndex = getModel().createNewEntryRow("usednameentry");
                getModel().setValue("used_name", obj.get("used_name"), attachIndex);
                getModel().setValue("used_name_date", obj.get("used_name_date"), attachIndex);
            }
        }
    }

    /**
     * 填充扩展字段
     *
     * @param orgDynamicObject:
     * @param entityKey:
     * @return void
     */
    private void fillIsvField(final DynamicObject orgDynamicObject, final String entityKey) {
        // Field names come from the entity's ISV metadata. Only fields that have a control on this
        // form are copied from the model, and a failure on one field is logged and skipped.
        List<String> fieldList = MetadataUtil.getIsvEntityItems(entityKey);
        for (String field : fieldList) {
            try {
                Control control = getView().getControl(field);
                if (control != null) {
                    orgDynamicObject.set(field, getModel().getValue(field));
                }
            } catch (Exception e) {
                LOGGER.info("扩展字段设置错误{},{}", entityKey, field);
            }
        }
    }

    /**
     * 加载扩展字段
     *
     * @param orgDynamicObject:
     * @param entityKey:
     * @return void
     */
    private void loadIsvField(final DynamicObject orgDynamicObject, final String entityKey) {
        // Copies in the other direction from fillIsvField: the entity's values go into the model
        // for each ISV field that has a control on this form.
        List<String> fieldList = MetadataUtil.getIsvEntityItems(entityKey);
        for (String field : fieldList) {
            try {
                Control control = getView().getControl(field);
                if (control != null) {
                    getModel().setValue(field, orgDynamicObject.get(field));
                }
            } catch (Exception e) {
                LOGGER.info("扩展字段设置错误{},{}", entityKey, field);
            }
        }

    }

    private void openInvoiceSettingView(boolean isAdd) {
        Map<String, Object> customParams = new HashMap<>(8);
        // For edit, the first selected row's values are passed. With no selection the dialog opens
        // with only the tax number, as it does for add.
        if (!isAdd) {
            EntryGrid entryGrid = getControl("sim_invoice_setting");
            int[] rows = entryGrid.getSelectRows();
            if (rows.length != 0){
                Object setId = getModel().getValue("setId", rows[0]);
                customParams.put("id", setId);
                customParams.put("invoiceaddr", getModel().getValue("invoiceaddr", rows[0]));
                customParams.put("openuserbank", getModel().getValue("openuserbank", rows[0]));
                customParams.put("shop_referred", getModel().getValue("shop_referred", rows[0]));
                customParams.put("shop_no", getModel().getValue("shop_no", rows[0]));
                customParams.put("filter_tag", getModel().getValue("filter_tag", rows[0]));
                // The yes label in the grid is turned back into a boolean for the dialog.
                customParams.put("ischeck", getYES().equals(getModel().getValue("ischeck", rows[0])));
            }

        }
        // The tax number is taken from the page cache that initData filled, not from the current
        // taxno field.
        customParams.put(TAX_NO, getPageCache().get(OrgEditControl.CURRENT_TAX_NO));
        ViewUtil.openDialog(this, customParams, SIM_INVOICE_SETTING, SIM_INVOICE_SETTING);

    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        if (CLIENT_CALL_BACK_DISABLE_CUSTOM_VIEW.equals(e.getName())) {
            // Runs once after the delayed callback from initCustomView and disables the custom
            // name input.
            OrgEditControl.sendToCustomViewDisableView(this, false);
        }
    }

    /**
     * 去除首尾空格
     */
    private void formatData() {
        // Trims each listed field in place. A null value in any of them throws, because toString
        // is called before trimming.
        for (String formatDatum : FORMAT_DATA) {
            getModel().setValue(formatDatum,getModel().getValue(formatDatum).toString().trim());
        }
    }

}
