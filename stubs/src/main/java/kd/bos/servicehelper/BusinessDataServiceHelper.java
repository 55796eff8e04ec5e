// Stand-in for the platform's loader of full data objects, on the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.host.Metadata;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject loadSingle(String entity, String selectFields, QFilter[] filters) {
        DynamicObject[] objs = load(entity, selectFields, filters);
        return objs.length == 0 ? null : objs[0];
    }

    public static DynamicObject loadSingleFromCache(String entity, String selectFields, QFilter[] filters) {
        // This stub keeps no cache, so every call reads the store again, just as loadSingle does.
        return loadSingle(entity, selectFields, filters);
    }

    /** the whole record with this pk */
    public static DynamicObject loadSingle(Object pk, String entity) {
        return Store.get().find(entity, pk);
    }

    public static DynamicObject loadSingle(Object pk, MainEntityType type) {
        return loadSingle(pk, type.getName());
    }

    /** the records that meet the filters, holding only the selected fields (and id) */
    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        Set<String> keep = new HashSet<>();
        keep.add("id");
        for (String[] col : Query.columns(selectFields)) {
            int dot = col[0].indexOf('.');
            keep.add(dot < 0 ? col[0] : col[0].substring(0, dot));
        }
        List<DynamicObject> result = Store.get().query(entity, filters);
        for (DynamicObject obj : result) {
            obj.getValues().keySet().retainAll(keep);
        }
        return result.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, MainEntityType type) {
        List<DynamicObject> result = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = Store.get().find(type.getName(), pk);
            if (obj != null) {
                result.add(obj);
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    public static DynamicObject newDynamicObject(String entity) {
        return Store.newObject(Metadata.entityType(entity));
    }

}
