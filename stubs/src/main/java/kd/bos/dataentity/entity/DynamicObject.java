// Stand-in for the platform's data record: property values of an entity type; references resolve through the store.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.host.Store;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** the values set or loaded so far, by property name */
    public Map<String, Object> getValues() {
        return values;
    }

    public boolean containsProperty(String key) {
        return values.containsKey(key);
    }

    /**
     * A name the type does not declare is no error here: get returns what was stored under it or
     * null, and set stores it, whereas the platform record throws for a property its type lacks.
     */
    public Object get(String key) {
        int dot = key.indexOf('.');
        if (dot > 0 && !values.containsKey(key)) {
            Object head = get(key.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject)head).get(key.substring(dot + 1)) : null;
        }
        Object value = values.get(key);
        IDataEntityProperty p = type.getProperty(key);
        if (value == null && p instanceof EntryProp) {
            value = new DynamicObjectCollection(((EntryProp)p).getDynamicCollectionItemPropertyType());
            values.put(key, value);
        } else if (value == null && p instanceof DynamicProperty && "mulbasedata".equals(((DynamicProperty)p).getKind())) {
            value = new MulBasedataDynamicObjectCollection(((DynamicProperty)p).getRefEntity());
            values.put(key, value);
        } else if (value != null && !(value instanceof DynamicObject) && p instanceof DynamicProperty
            && ((DynamicProperty)p).isBasedata()) {
            // A basedata field may hold a bare id here. It is swapped for the store's record on
            // the first read. An id the store cannot find reads as null and is kept as it was. On
            // the platform, such a field holds the record itself.
            DynamicObject ref = Store.get().find(((DynamicProperty)p).getRefEntity(), value);
            if (ref != null) {
                values.put(key, ref);
            }
            return ref;
        }
        return value;
    }

    public void set(String key, Object value) {
        int dot = key.indexOf('.');
        if (dot > 0) {
            Object head = get(key.substring(0, dot));
            if (head instanceof DynamicObject) {
                ((DynamicObject)head).set(key.substring(dot + 1), value);
            }
            return;
        }
        values.put(key, value);
    }

    public String getString(String key) {
        Object v = get(key);
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal)v).toPlainString();
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject)v).getPkValue());
        }
        return v.toString();
    }

    public long getLong(String key) {
        Object v = key.indexOf('.') < 0 || values.containsKey(key) ? values.get(key) : get(key);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject)v).getPkValue();
        }
        if (v instanceof Number) {
            return ((Number)v).longValue();
        }
        if (v == null || v.toString().trim().isEmpty()) {
            return 0L;
        }
        return new BigDecimal(v.toString().trim()).longValue();
    }

    public int getInt(String key) {
        return (int)getLong(key);
    }

    public boolean getBoolean(String key) {
        Object v = get(key);
        if (v instanceof Boolean) {
            return (Boolean)v;
        }
        if (v instanceof Number) {
            return ((Number)v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public BigDecimal getBigDecimal(String key) {
        Object v = get(key);
        if (v == null || v.toString().trim().isEmpty()) {
            return null;
        }
        return v instanceof BigDecimal ? (BigDecimal)v : new BigDecimal(v.toString().trim());
    }

    public Date getDate(String key) {
        Object v = get(key);
        if (v == null || v instanceof Date) {
            return (Date)v;
        }
        if (v instanceof Number) {
            return new Date(((Number)v).longValue());
        }
        return parseDate(v.toString());
    }

    public static Date parseDate(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String pattern = text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
        try {
            return new SimpleDateFormat(pattern).parse(text.trim());
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }

    public DynamicObject getDynamicObject(String key) {
        Object v = get(key);
        return v instanceof DynamicObject ? (DynamicObject)v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        Object v = get(key);
        if (v == null) {
            v = new DynamicObjectCollection();
            values.put(key, v);
        }
        return (DynamicObjectCollection)v;
    }

    public LocaleString getLocaleString(String key) {
        Object v = get(key);
        return v == null ? null : new LocaleString(v.toString());
    }

    /**
     * Always the value under "id", whereas the platform record reads whichever property its type
     * names as primary key.
     */
    public Object getPkValue() {
        return values.get("id");
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
