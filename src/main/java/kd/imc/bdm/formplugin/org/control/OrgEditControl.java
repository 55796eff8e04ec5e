/*
 * Static helpers that enterprise and organization edit form plugins call to look up, check and
 * save enterprise data. A keyword search calls OpenInvoiceService, keeps the matches in the page
 * cache keyed by tax number, and pushes them to the custom control "epnamequery"; a second helper
 * enables or disables that control. The name and tax-number checks read the record's current
 * values from the page cache, so an unchanged value skips the duplicate query. The channel check
 * reads form fields, validates them, copies them onto the given enterprise object and sends a test
 * request through TaxpayerService, while the org sync copies name and number from
 * bos_org_structure into the form and bdm_org.
 */
package kd.imc.bdm.formplugin.org.control;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.table.EnterPriseBaseInfoConstant;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.model.CompanyInfo;
import kd.imc.bdm.common.service.OpenInvoiceService;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.formplugin.enterpriseinfo.EnterpriseInfoBindPlugin;
import kd.imc.bdm.lqpt.model.LqEpConfig;
import kd.imc.bdm.lqpt.service.TaxpayerService;

public class OrgEditControl {

    private static final Log log = LogFactory.getLog(OrgEditControl.class);
    public static final String CUSTOM_VIEW_KEY_QUERY_TITLE = "epnamequery";
    private static final String CUSTOM_EVENT = "eventkey";
    public static final String EVENT_QUERY_TITLE = "queryTitle";
    /**
     * Resolved once when the class loads; %1$s takes the field label and %2$s the maximum length,
     * and the text itself says one Chinese character counts as two.
     */
    private static final String GBK_LEN_ERR_MSG_TEMPLATE = loadGbkLenErrMsgTemplate();
    public static final String INPUT_NAME = "epname";
    public static final String ELE_SCHEDULE = "eleschedule";
    /**
     * Page-cache key for the JSON map of tax number to CompanyInfo from the most recent search.
     */
    private static final String CACHE_COMPANY = "cache_company";
    /**
     * Page-cache keys for the saved name and tax number; the checks below compare input against
     * them, and a missing key reads as null, which never equals the input.
     */
    public static final String CURRENT_TAX_NAME = "currentTaxName";
    public static final String CURRENT_TAX_NO = "currentTaxNo";
    public static final String LEQI_ACCESS_TAXNO = "accesstaxno";

    public static final String ACCESS_LEQI_ID = "accessleqiid";


    private static final String loadGbkLenErrMsgTemplate() {
        return ResManager.loadKDString("%1$s长度不能超过%2$s（一个汉字2个字符长度）", "OrgEditControl_14", "imc-bdm-formplugin");
    }

    /**
     * Runs the company search for the keyword, caches the results, and sends the list with the
     * event name "queryTitle" to the custom control.
     */
    public static void sendToCustomViewQueryTitle(AbstractFormPlugin formPlugin, String keyword) {
        Map<String, Object> showDataMap = new HashMap<>(4);

        showDataMap.put(CUSTOM_EVENT, EVENT_QUERY_TITLE);
        // Uses the same literal as INPUT_NAME; sendToCustomViewDisableView reads it back as
        // "buyername".
        formPlugin.getPageCache().put("epname", keyword);
        OpenInvoiceService openInvoiceService = new OpenInvoiceService();
        List<CompanyInfo> companyInfos = openInvoiceService.queryCompany(keyword);
        showDataMap.put("companyInfos", companyInfos);
        // If two companies share a tax number, the later one in the list replaces the earlier one.
        Map<String, CompanyInfo> map = new HashMap<>(companyInfos.size());
        for (CompanyInfo company : companyInfos) {
            map.put(company.getTaxNo(), company);
        }
        // Stored as JSON so a later handler can find the chosen company by its tax number.
        formPlugin.getPageCache().put(CACHE_COMPANY, SerializationUtils.toJsonString(map));

        CustomControl control = formPlugin.getControl(CUSTOM_VIEW_KEY_QUERY_TITLE);
        // The timestamp changes on every call, so two searches for the same keyword still send
        // different payloads.
        showDataMap.put("time", System.currentTimeMillis());
        showDataMap.put("pageId", formPlugin.getView().getPageId());
        control.setData(showDataMap);
    }

    /**
     * 禁用自定义控件输入框
     *
     * @param formPlugin formPlugin
     * @param enable     enable
     */
    public static void sendToCustomViewDisableView(AbstractFormPlugin formPlugin, boolean enable) {
        // Does nothing unless the page cache holds "0" under "hasAuth"; any other value or a
        // missing key leaves the control as it is.
        if ("0".equals(formPlugin.getPageCache().get("hasAuth"))) {
            CustomControl control = formPlugin.getControl(CUSTOM_VIEW_KEY_QUERY_TITLE);
            Map<String, Object> showDataMap = new HashMap<>(4);
            showDataMap.put(CUSTOM_EVENT, enable ? "enable_title" : "disable_title");
            showDataMap.put("time", System.currentTimeMillis());
            // The last searched keyword, or null if no search has run on this page.
            showDataMap.put("buyername", formPlugin.getPageCache().get("epname"));
            showDataMap.put("pageId", formPlugin.getView().getPageId());
            control.setData(showDataMap);
        }
    }


    /**
     * 校验gbk长度
     *
     * @param fieldValue 字段值
     * @param maxLen     最大长度
     * @param msg        错误提示信息
     */
    public static void checkGbkLen(String fieldValue, Integer maxLen, String msg) {
        // Null or empty values pass; with maxLen 100, a name of 51 Chinese characters gives GBK
        // length 102 and throws.
        if (StringUtils.isNotEmpty(fieldValue) && GBKUtils.getGBKLength(fieldValue) > maxLen) {
            throw new KDBizException(msg);
        }
    }

    /**
     * 校验企业名称
     *
     * @param enterPriseName 企业名称
     */
    public static void checkTaxName(AbstractFormPlugin formPlugin, String enterPriseName) {
        if (StringUtils.isBlank(enterPriseName)) {
            throw new KDBizException(ResManager.loadKDString("请填入企业名称", "OrgEditControl_1", "imc-bdm-formplugin"));
        }
        // 100 GBK units, which is 50 Chinese characters or 100 ASCII characters.
        checkGbkLen(enterPriseName, 100, String.format(GBK_LEN_ERR_MSG_TEMPLATE,
                ResManager.loadKDString("企业名称", "OrgEditControl_2", "imc-bdm-formplugin"), 100));
        String currentTaxName = formPlugin.getPageCache().get(CURRENT_TAX_NAME);
        // Only a changed name is checked for uniqueness, so re-saving a record under its own name
        // does not clash with itself.
        if (!enterPriseName.equals(currentTaxName)) {
            QFilter nameFilter = new QFilter("name", QCP.equals, enterPriseName);
            DynamicObject[] ids = BusinessDataServiceHelper.load("bdm_enterprise_baseinfo", "id", nameFilter.toArray());
            if (null != ids && ids.length > 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("%s已被其他组织绑定，请输入新的企业", "OrgEditControl_15", "imc-bdm-formplugin"), enterPriseName));
            }
        }
    }

    /**
     * 校验企业税号
     *
     * @param taxNo 企业税号
     */
    public static void checkTaxNo(AbstractFormPlugin formPlugin, String taxNo) {
        if (StringUtils.isBlank(taxNo)) {
            throw new KDBizException(ResManager.loadKDString("请填入企业税号", "OrgEditControl_4", "imc-bdm-formplugin"));
        }
        int length = taxNo.length();
        // Checks the character count only; for example, 18 characters pass and 19 are rejected.
        if (length != 15 && length != 16 && length != 17 && length != 18 && length != 20) {
            throw new KDBizException(ResManager.loadKDString("税号长度有误，请重新输入(税号长度限制为15,17,18,20位)", "OrgEditControl_5", "imc-bdm-formplugin"));
        }
        String currentTaxNo = formPlugin.getPageCache().get(CURRENT_TAX_NO);
        if (!taxNo.equals(currentTaxNo)) {
            // Uniqueness is checked in bdm_org through its epinfo.number, while the name check
            // queries bdm_enterprise_baseinfo.
            QFilter filter = new QFilter("epinfo.number", QCP.equals, taxNo);
            DynamicObject[] ids = BusinessDataServiceHelper.load("bdm_org", "id", filter.toArray());
            if (ids.length > 0) {
                throw new KDBizException(ResManager.loadKDString("该税号已被其他企业绑定，请重新输入", "OrgEditControl_6", "imc-bdm-formplugin"));
            }
        }
    }


    /**
     * 所有蓝电的通道校验
     */
    public static void checkAllEleIssueChannle(AbstractFormPlugin formPlugin, DynamicObject enInfoDynamicObject) {
        String issueChannel = (String) formPlugin.getView().getModel().getValue("issuechannel");
        // Returns early unless issuechannel is in LQPT_CHANNEL or authtype is "5" or "7".
        if (!EnterPriseBaseInfoConstant.LQPT_CHANNEL.contains(issueChannel)
                && !"5".equals(formPlugin.getView().getModel().getValue("authtype"))
                && !"7".equals(formPlugin.getView().getModel().getValue("authtype"))) {
            return;
        }
        String accessLeQiId = (String) formPlugin.getView().getModel().getValue(ACCESS_LEQI_ID);
        // Both flags can be false when the channel is in LQPT_CHANNEL but is neither "2" nor "3";
        // then only the field copying below runs and no test request is sent.
        boolean isLeqiLianYong =("3".equals(issueChannel))||"7".equals(formPlugin.getView().getModel().getValue("authtype"));
        boolean isLeqi = "2".equals(issueChannel) || "5".equals(formPlugin.getView().getModel().getValue("authtype"));
        String enterpriseRole = (String) formPlugin.getView().getModel().getValue("enterpriserole");
        if (isLeqi && StringUtils.isBlank(enterpriseRole)) {
            throw new KDBizException(ResManager.loadKDString("开(收)票渠道为乐企时，企业角色必填", "OrgEditControl_7", "imc-bdm-formplugin"));
        }
        String leqiId = (String) formPlugin.getView().getModel().getValue("leqiid");
        if (isLeqi && StringUtils.isBlank(leqiId)) {
            throw new KDBizException(ResManager.loadKDString("开(收)票渠道为乐企时，乐企ID必填", "OrgEditControl_8", "imc-bdm-formplugin"));
        }
        String leqiSecret = (String) formPlugin.getView().getModel().getValue("leqisecret");
        // Role "1" needs the secret and role "2" needs the access tax number; role and ID are
        // required for any role.
        if (isLeqi && "1".equals(enterpriseRole) && StringUtils.isBlank(leqiSecret)) {
            throw new KDBizException(ResManager.loadKDString("开(收)票渠道为乐企企业角色为接入单位时，乐企密钥必填", "OrgEditControl_9", "imc-bdm-formplugin"));
        }
        String accessTaxNo = (String) formPlugin.getView().getModel().getValue(LEQI_ACCESS_TAXNO);
        if (isLeqi && "2".equals(enterpriseRole) && StringUtils.isBlank(accessTaxNo)) {
            throw new KDBizException(ResManager.loadKDString("开(收)票渠道为乐企企业角色为使用单位时，对应接入单位税号必填", "OrgEditControl_10", "imc-bdm-formplugin"));
        }
        // This check does not depend on the role: both the access unit ID and the own ID must be
        // filled.
        if (isLeqiLianYong){
            if (StringUtils.isBlank(accessLeQiId)) {
                throw new KDBizException(ResManager.loadKDString("开(收)票通道为乐企联用时，联用对应接入单位乐企id必填", "OrgEditControl_36", "imc-bdm-formplugin"));
            }
            if (StringUtils.isBlank(leqiId)) {
                throw new KDBizException(ResManager.loadKDString("开(收)票通道为乐企联用时，联用对应使用单位乐企id必填", "OrgEditControl_37", "imc-bdm-formplugin"));
            }
        }

        String taxNo = (String) formPlugin.getView().getModel().getValue("taxno");
        // Role "1" may not share its leqiid with another role-"1" record; a match with the same
        // number is allowed, so re-saving the same enterprise passes.
        if (isLeqi && "1".equals(enterpriseRole)) {
            QFilter qFilter = new QFilter("leqiid", QCP.equals, leqiId).and("enterpriserole", QCP.equals, "1");
            DynamicObject epInfo = BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo", "number", qFilter.toArray());
            if (epInfo != null && !epInfo.getString("number").equals(taxNo)) {
                throw new KDBizException(ResManager.loadKDString("该乐企id已存在对应接入企业", "OrgEditControl_11", "imc-bdm-formplugin"));
            }
            // 0 records that this role has no linked access unit.
            enInfoDynamicObject.set("accessepinfo", 0);
        } else if (isLeqi && "2".equals(enterpriseRole)) {
            QFilter qFilter = new QFilter("number", QCP.equals, accessTaxNo).and("enterpriserole", QCP.equals, "1");
            DynamicObject epInfo = BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo", "number", qFilter.toArray());
            if (epInfo == null) {
                throw new KDBizException(ResManager.loadKDString("该对应接入单位税号不存在，请重新输入", "OrgEditControl_12", "imc-bdm-formplugin"));
            }
            enInfoDynamicObject.set("accessepinfo", epInfo.getPkValue());
            // Cleared so that both the stored secret and the test request below use an empty
            // string for this role.
            leqiSecret = "";
        } else if (isLeqi) {
            throw new KDBizException(ResManager.loadKDString("企业角色错误", "OrgEditControl_13", "imc-bdm-formplugin"));
        }
        // Runs on every path that reaches here, so the object is already changed before the test
        // request, even if the request then fails.
        enInfoDynamicObject.set("enterpriserole", enterpriseRole);
        enInfoDynamicObject.set("leqiid", leqiId);
        enInfoDynamicObject.set("leqisecret", leqiSecret);
        enInfoDynamicObject.set(ACCESS_LEQI_ID,accessLeQiId);
        String leqiUrl = (String) formPlugin.getView().getModel().getValue("leqiurl");
        enInfoDynamicObject.set("leqiurl", leqiUrl);
        if (isLeqi) {
            TaxpayerService taxpayerService = new TaxpayerService();
            try {
                LqEpConfig lqEpConfig = new LqEpConfig();
                lqEpConfig.setNsrsbh(taxNo);
                // The same leqiid is sent as both jrdwptbh and sydwptbh.
                lqEpConfig.setJrdwptbh(leqiId);
                lqEpConfig.setSydwptbh(leqiId);
                lqEpConfig.setLqSecret(leqiSecret);
                // 获取渠道URL
                lqEpConfig.setBaseUrl(leqiUrl);
                lqEpConfig.setIssueChannel(issueChannel);
                // Passes back the accessepinfo value set above: 0 for role "1", the linked
                // record's key for role "2".
                taxpayerService.requestTest(lqEpConfig, DynamicObjectUtil.getDynamicObjectLongValue(enInfoDynamicObject.get("accessepinfo")));
            } catch (KDException e) {
                String message = e.getMessage();
                String tipMsg = ResManager.loadKDString("输入的纳税人识别号/统一社会信用代码与登录的纳税人识别号/统一社会信用代码不一致", "OrgEditControl_0", "imc-bdm-formplugin");
                // A message containing the tax-number mismatch text is replaced with a hint that
                // the ID does not belong to this tax number.
                if (StringUtils.isNotBlank(message) && message.contains(tipMsg)) {
                    message = ResManager.loadKDString("当前填写的乐企ID不属于当前税号，请填写正确的乐企ID信息", "OrgEditControl_16", "imc-bdm-formplugin");
                }

                if (StringUtils.isBlank(message)) {
                    message = ResManager.loadKDString("请求乐企返回为空", "OrgEditControl_17", "imc-bdm-formplugin");
                }

                // Every KDException from the test request leaves as a KDBizException, with a fixed
                // text if the message was blank.
                throw new KDBizException(message);
            }
        }
    }

    /**
     * Calls TaxpayerService.init for the tax number, then removes the cached "creditQuota_" and
     * "totalCreditQuota_" entries for it so later reads do not use stale values.
     */
    public static void initLqptInfo(String taxNo, String enterpriseRole) {
        TaxpayerService lqptService = new TaxpayerService();
        lqptService.init(taxNo, enterpriseRole);
        CacheHelper.remove("creditQuota_" + taxNo);
        CacheHelper.remove("totalCreditQuota_" + taxNo);
    }

    /**
     * 更新组织名称和编码
     */
    public static void updateOrgNameAndNumber(AbstractFormPlugin formPlugin, Object orgId) {
        try {
            // Reads through the cache; if no structure row exists for orgId, nothing is changed.
            DynamicObject bosOrg = BusinessDataServiceHelper.loadSingleFromCache("bos_org_structure",
                    "org.name, org.number", new QFilter("org.id", QCP.equals, orgId).toArray());
            if (bosOrg == null) {
                return;
            }
            String bosOrgName = bosOrg.getString("org.name");
            String bosOrgNumber = bosOrg.getString("org.number");
            // EnterpriseInfoBindPlugin forms keep the org in "orgname"/"orgcode"; other forms use
            // "name"/"number".
            String bdmOrgName = (String) formPlugin.getView().getModel().getValue(formPlugin instanceof EnterpriseInfoBindPlugin ? "orgname" : "name");
            String bdmOrgNumber = (String) formPlugin.getView().getModel().getValue(formPlugin instanceof EnterpriseInfoBindPlugin ? "orgcode" : "number");
            // When both values already match, neither the form nor the database is touched.
            if (StringUtils.equals(bdmOrgName, bosOrgName) && bosOrgNumber.equals(bdmOrgNumber)) {
                return;
            }
            if (formPlugin instanceof EnterpriseInfoBindPlugin) {
                formPlugin.getView().getModel().setValue("orgname", bosOrgName);
                formPlugin.getView().getModel().setValue("orgcode", bosOrgNumber);
            } else {
                formPlugin.getView().getModel().setValue("name", bosOrgName);
                formPlugin.getView().getModel().setValue("number", bosOrgNumber);
            }
            // Writes the new values straight to the bdm_org record with that id, so they are
            // stored even if the form is never saved.
            DynamicObject bdmOrg = BusinessDataServiceHelper.loadSingle("bdm_org", String.join(",", "number", "name"), new QFilter("id", QCP.equals, orgId).toArray());
            bdmOrg.set("name", bosOrgName);
            bdmOrg.set("number", bosOrgNumber);
            ImcSaveServiceHelper.update(bdmOrg);
        } catch (Exception e) {
            log.error("查询组织名称错误", e);
        }
    }
}
