// Stand-in for the platform's delete service, on the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    /** deletes the records that meet the filters and gives their count */
    public static int delete(String entity, QFilter[] filters) {
        int count = 0;
        for (DynamicObject obj : Store.get().query(entity, filters)) {
            Store.get().delete(entity, obj.getPkValue());
            count++;
        }
        return count;
    }

    public static int delete(MainEntityType type, Object[] pks) {
        for (Object pk : pks) {
            Store.get().delete(type.getName(), pk);
        }
        return pks.length;
    }
}
