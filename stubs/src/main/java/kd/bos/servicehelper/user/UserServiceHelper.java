// Stand-in for the platform's user lookup: reads bos_user rows of the store.
package kd.bos.servicehelper.user;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class UserServiceHelper {

    public static Map<String, Object> getUserInfoByID(long userId) {
        Map<String, Object> info = new HashMap<>();
        DynamicObject user = Store.get().find("bos_user", userId);
        if (user != null) {
            info.putAll(user.getValues());
        }
        return info;
    }
}
