/*
 * Builds comma-separated lists of field keys from an entity's metadata.
 */
package kd.imc.bdm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;

/**
 * @Description 实体属性工具类
 */
public class PropertieUtil {

    /**
     * 实体的全部表头字段，逗号分隔
     */
    public static String getAllPropertiesSplitByComma(String entityNumber) {
        // Returns header fields only, the same as passing false.
        return getAllPropertiesSplitByComma(entityNumber, false);
    }

    /**
     * 实体的全部字段，逗号分隔
     *
     * @param withEntry 是否包含分录字段(分录标识.字段)
     */
    public static String getAllPropertiesSplitByComma(String entityNumber, boolean withEntry) {
        List<String> keys = new ArrayList<>();
        for (IDataEntityProperty p : EntityMetadataCache.getDataEntityType(entityNumber).getProperties()) {
            // Entry properties themselves are never listed. With withEntry, their fields are added
            // as entry.field: a header field billno and an entry items with field qty give
            // billno,items.qty, or just billno without entries.
            if (!(p instanceof EntryProp)) {
                keys.add(p.getName());
            } else if (withEntry) {
                for (IDataEntityProperty f : ((EntryProp)p).getDynamicCollectionItemPropertyType().getProperties()) {
                    keys.add(p.getName() + "." + f.getName());
                }
            }
        }
        // An entity with no fields gives an empty string.
        return String.join(",", keys);
    }
}
