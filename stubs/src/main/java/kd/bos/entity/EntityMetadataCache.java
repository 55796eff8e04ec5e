// Stand-in for the platform's entity metadata lookup, on the project's metadata files.
package kd.bos.entity;

import kd.bos.exception.KDException;
import kd.bos.host.Metadata;

public class EntityMetadataCache {

    /** the entity's metadata; an entity that is not defined is an error */
    public static MainEntityType getDataEntityType(String entityNumber) {
        Metadata meta = Metadata.find(entityNumber);
        if (meta == null) {
            throw new KDException("实体不存在: " + entityNumber);
        }
        return meta.getEntityType();
    }
}
