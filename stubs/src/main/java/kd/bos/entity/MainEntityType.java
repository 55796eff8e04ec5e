// Stand-in for the platform's main entity metadata, read from the project's metadata files.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {

    public MainEntityType(String name) {
        super(name);
    }

    /** the main entity under its own name and each entry under its key */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        all.put(getName(), this);
        for (IDataEntityProperty p : properties.values()) {
            if (p instanceof EntryProp) {
                all.put(p.getName(), (EntityType)((EntryProp)p).getDynamicCollectionItemPropertyType());
            }
        }
        return all;
    }
}
