/*
 * Builds the filters that decide which basic data an organization can see.
 */
package kd.imc.bdm.common.helper;

import kd.bos.orm.query.QFilter;
import kd.imc.bdm.common.util.DynamicObjectUtil;

/**
 * @Description 基础资料可见范围
 */
public class ImcBaseDataHelper {

    /**
     * 组织可见的开票抬头策略：由该组织创建
     */
    public static QFilter getInvTitleFilter(Object orgId) {
        // orgId goes through DynamicObjectUtil.getDynamicObjectLongValue before it is compared
        // with createorg.
        return new QFilter("createorg", "=", DynamicObjectUtil.getDynamicObjectLongValue(orgId));
    }
}
