// Stand-in for the platform's save service, on the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class SaveServiceHelper {

    /** saves the records and hands them back with their pks */
    public static Object[] save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            Store.get().save(obj.getDataEntityType().getName(), obj);
        }
        return objs;
    }

    public static void update(DynamicObject obj) {
        save(new DynamicObject[] {obj});
    }

    public static void update(DynamicObject[] objs) {
        save(objs);
    }
}
