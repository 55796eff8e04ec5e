/*
 * Maintains invoice permission records, each of which ties an enterprise to a server group with an
 * authorization state. checkAuth tells whether a tax number has any authorized record.
 * savePermission caches an organization's authorized server groups for a day in the distributed
 * cache. saveInputPermissionByEp creates an unauthorized collect-invoice permission for each
 * enterprise that lacks one.
 */
package kd.imc.bdm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.PermissionEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;

/**
 * @Description 发票权限(收票权限)工具类
 */
public class InputPermissionUtils {

    private static final String PERMISSION = "bdm_invoice_permission";

    /**
     * 税号已有授权的发票权限时，纳税人名称和税号不允许修改
     */
    public static boolean checkAuth(String taxNo) {
        QFilter filter = new QFilter("epinfo.number", "=", taxNo).and("authstate", "=", "1");
        // Authorization state "1" marks an authorized row, and any one such row makes the result
        // true.
        return QueryServiceHelper.exists(PERMISSION, filter.toArray());
    }

    /**
     * 缓存组织的企业已授权的服务
     */
    public static void savePermission(long orgId) {
        DynamicObject org = QueryServiceHelper.queryOne("bdm_org", "epinfo", new QFilter("id", "=", orgId).toArray());
        if (org == null) {
            // An unknown organization writes nothing, so any earlier cached value stays until it
            // expires.
            return;
        }
        List<String> serverGroups = new ArrayList<>();
        for (DynamicObject permission : QueryServiceHelper.query(PERMISSION, "servergroup",
            new QFilter("epinfo", "=", org.get("epinfo")).and("authstate", "=", "1").toArray())) {
            // Server groups are kept in query order, duplicates included.
            serverGroups.add(permission.getString("servergroup"));
        }
        // The key is bdm_input_permission_ followed by the org id, for example
        // bdm_input_permission_100. The TTL is 86400 seconds, one day. An organization with no
        // authorized rows caches an empty list.
        CacheHelper.put("bdm_input_permission_" + orgId, SerializationUtils.toJsonString(serverGroups), 24 * 60 * 60);
    }

    /**
     * 为选择的企业创建收票服务的发票权限(未授权)，已有的不重复创建
     */
    public static void saveInputPermissionByEp(Object[] enterprisePks) {
        String collect = PermissionEnum.COLLECT_INVOICE_SERVICE.getPermissionNo();
        for (Object pk : enterprisePks) {
            QFilter filter = new QFilter("epinfo", "=", pk).and("servergroup", "=", collect);
            // The existence check ignores authstate, so any existing record, authorized or
            // unauthorized, blocks creation.
            if (QueryServiceHelper.exists(PERMISSION, filter.toArray())) {
                continue;
            }
            DynamicObject permission = BusinessDataServiceHelper.newDynamicObject(PERMISSION);
            permission.set("epinfo", pk);
            permission.set("servergroup", collect);
            // New records start unauthorized and unsynced, with both fields set to "0".
            permission.set("authstate", "0");
            permission.set("syncstatus", "0");
            // Each record is saved on its own inside the loop.
            ImcSaveServiceHelper.save(permission);
        }
    }
}
