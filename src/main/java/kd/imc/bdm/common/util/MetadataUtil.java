/*
 * Inspects entity metadata through EntityMetadataCache. It lists extension fields on the header
 * and in entries, and tests whether an entity number resolves.
 */
package kd.imc.bdm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDException;

/**
 * @Description 元数据工具类
 */
public class MetadataUtil {

    /**
     * 实体的ISV扩展字段(含分录字段)
     */
    public static List<String> getIsvEntityItems(String entityNumber) {
        List<String> keys = new ArrayList<>();
        // An unknown entity number fails here, so exists can be used to test it first.
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        for (IDataEntityProperty p : type.getProperties()) {
            // Entry fields are added by bare name, without the entry key, and only one entry level
            // is scanned. The entry property itself is never added.
            if (p instanceof EntryProp) {
                for (IDataEntityProperty f : ((EntryProp)p).getDynamicCollectionItemPropertyType().getProperties()) {
                    if (f instanceof DynamicProperty && ((DynamicProperty)f).isExtend()) {
                        keys.add(f.getName());
                    }
                }
            } else if (p instanceof DynamicProperty && ((DynamicProperty)p).isExtend()) {
                keys.add(p.getName());
            }
        }
        return keys;
    }

    public static boolean exists(String entityNumber) {
        // A blank number returns false without touching the cache.
        if (StringUtils.isBlank(entityNumber)) {
            return false;
        }
        try {
            EntityMetadataCache.getDataEntityType(entityNumber);
            return true;
        } catch (KDException e) {
            return false;
        }
    }
}
