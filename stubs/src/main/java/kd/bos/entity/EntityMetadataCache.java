// Stand-in for the platform's entity metadata lookup, on the project's metadata files.
package kd.bos.entity;

import kd.bos.host.Metadata;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityNumber) {
        return Metadata.entityType(entityNumber);
    }
}
