/*
 * Resolves an organization's enterprise qualification record and tests tobacco qualification
 * codes. The Long overload loads the organization's epinfo reference and passes the organization
 * to the DynamicObject overload. That overload finds the record pointing to that enterprise and
 * reloads it in full.
 */
package kd.imc.bdm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @Description 企业资质(bdm_enterprise_info)工具类
 */
public class TaxUtils {

    private static final String ENTERPRISE_INFO = "bdm_enterprise_info";

    /**
     * 组织的企业资质信息，没有时返回null
     */
    public static DynamicObject getEpInfoByOrg(Long orgId) {
        DynamicObject org = BusinessDataServiceHelper.loadSingle("bdm_org", "epinfo",
            new QFilter("id", "=", orgId).toArray());
        return org == null ? null : getEpInfoByOrg(org);
    }

    /**
     * 组织的企业资质信息(完整加载)，没有时返回null
     */
    public static DynamicObject getEpInfoByOrg(DynamicObject bdmOrg) {
        long epInfoId = DynamicObjectUtil.getDynamicObjectLongValue(bdmOrg.get("epinfo"));
        // A missing or zero reference returns null without running a query.
        if (epInfoId == 0L) {
            return null;
        }
        DynamicObject epInfo = BusinessDataServiceHelper.loadSingle(ENTERPRISE_INFO, "id",
            new QFilter("epinfo", "=", epInfoId).toArray());
        // The first load fetches only the id, and the full reload then returns every field.
        return epInfo == null ? null : BusinessDataServiceHelper.loadSingle(epInfo.getPkValue(), ENTERPRISE_INFO);
    }

    /**
     * 卷烟企业资质：1、2
     */
    public static boolean isTobaccoMark(String qualification) {
        // Null and every other code give false.
        return "1".equals(qualification) || "2".equals(qualification);
    }
}
