// Stand-in for the platform's function permission check: an administrator (bos_user.isadmin) has every item, others the perm_userperm rows (user, form, permitem) granted to them.
package kd.bos.servicehelper.permission;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class PermissionServiceHelper {

    public static boolean checkPermission(long userId, String appId, String formId, String permItemId) {
        DynamicObject user = Store.get().find("bos_user", userId);
        if (user != null && user.getBoolean("isadmin")) {
            return true;
        }
        QFilter filter = new QFilter("user", "=", userId).and("form", "=", formId).and("permitem", "=", permItemId);
        return !Store.get().query("perm_userperm", filter.toArray()).isEmpty();
    }
}
