// Stand-in for the platform's function permission check: an administrator (bos_user.isadmin) has every item, others the perm_userperm rows (user, form, permitem) granted to them.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.HasPermOrgResultImpl;

public class PermissionServiceHelper {

    public static boolean checkPermission(long userId, String appId, String formId, String permItemId) {
        DynamicObject user = Store.get().find("bos_user", userId);
        if (user != null && user.getBoolean("isadmin")) {
            return true;
        }
        QFilter filter = new QFilter("user", "=", userId).and("form", "=", formId).and("permitem", "=", permItemId);
        return !Store.get().query("perm_userperm", filter.toArray()).isEmpty();
    }

    /** the orgs in which the user holds the item: every org for an administrator, else the org of each perm_userperm row */
    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        DynamicObject user = Store.get().find("bos_user", userId);
        if (user != null && user.getBoolean("isadmin")) {
            return new HasPermOrgResultImpl(true, null);
        }
        List<Long> orgs = new ArrayList<>();
        QFilter filter = new QFilter("user", "=", userId).and("form", "=", entityNum).and("permitem", "=", permItemId);
        for (DynamicObject row : Store.get().query("perm_userperm", filter.toArray())) {
            orgs.add(row.getLong("org"));
        }
        return new HasPermOrgResultImpl(false, orgs);
    }
}
