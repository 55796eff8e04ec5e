// Stand-in for the platform's row type: an entity (or entry) name and its properties.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicObjectType {

    private final String name;
    protected final Map<String, IDataEntityProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addProperty(IDataEntityProperty property) {
        properties.put(property.getName(), property);
    }

    /** null when the entity has no such property */
    public IDataEntityProperty getProperty(String name) {
        return properties.get(name);
    }

    public Collection<IDataEntityProperty> getProperties() {
        return new ArrayList<>(properties.values());
    }
}
