// Part of the platform stand-in: the database, in memory, one table per entity, filled from JSON data files.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

public final class Store {

    private static final Store INSTANCE = new Store();

    private Map<String, LinkedHashMap<Long, DynamicObject>> tables = new HashMap<>();
    /**
     * One counter serves the ids of every table and every entry row in this stub, and save raises
     * it to any larger id it is given, so after a record stored with id 100500 the next new id is
     * 100501.
     */
    private long lastId = 100000L;

    private Store() {
    }

    public static Store get() {
        return INSTANCE;
    }

    /** empties every table */
    public synchronized void clear() {
        tables = new HashMap<>();
    }

    /** loads a data file of the form {"entity": [ {row}, ... ] } */
    public void loadFile(String path) throws IOException {
        load(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
    }

    /** loads a data file from the class path, such as the product's preset records under data/ */
    public void loadResource(String name) throws IOException {
        try (InputStream in = Store.class.getClassLoader().getResourceAsStream(name)) {
            if (in != null) {
                load(new String(Metadata.readAll(in), StandardCharsets.UTF_8));
            }
        }
    }

    public synchronized void load(String json) {
        JSONObject data = JSON.parseObject(json, Feature.OrderedField);
        for (String entity : data.keySet()) {
            JSONArray rows = data.getJSONArray(entity);
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject obj = fromJson(Metadata.entityType(entity), rows.getJSONObject(i));
                save(entity, obj);
            }
        }
    }

    private DynamicObject fromJson(DynamicObjectType type, JSONObject row) {
        DynamicObject obj = newObject(type);
        for (String key : row.keySet()) {
            obj.set(key, convert(type.getProperty(key), key, row.get(key)));
        }
        return obj;
    }

    private Object convert(IDataEntityProperty p, String key, Object v) {
        // An entry field, or a key with no property that holds an array, becomes a collection of
        // child records built the same way; for a key with no property the rows get a bare type
        // named after the key.
        if (p instanceof EntryProp || (p == null && v instanceof JSONArray)) {
            DynamicObjectType itemType = p == null ? new DynamicObjectType(key)
                : ((EntryProp)p).getDynamicCollectionItemPropertyType();
            DynamicObjectCollection rows = new DynamicObjectCollection(itemType);
            JSONArray arr = (JSONArray)v;
            for (int i = 0; arr != null && i < arr.size(); i++) {
                rows.add(fromJson(itemType, arr.getJSONObject(i)));
            }
            return rows;
        }
        if ("id".equals(key)) {
            return v == null ? null : Long.valueOf(v.toString());
        }
        if (v == null || !(p instanceof DynamicProperty)) {
            // Fastjson reads small JSON numbers as Integer, so for keys without a typed property
            // they are widened to Long here.
            return v instanceof Integer ? Long.valueOf((Integer)v) : v;
        }
        DynamicProperty dp = (DynamicProperty)p;
        switch (dp.getKind()) {
            case "basedata":
                return Long.valueOf(v.toString());
            case "mulbasedata":
                MulBasedataDynamicObjectCollection refs = new MulBasedataDynamicObjectCollection(dp.getRefEntity());
                for (Object pk : (JSONArray)v) {
                    refs.addRef(Long.valueOf(pk.toString()));
                }
                return refs;
            case "decimal":
                return new BigDecimal(v.toString());
            case "integer":
                return Integer.valueOf(v.toString());
            case "boolean":
                // Only true, "1" or "true" give true; any other value gives false.
                return v instanceof Boolean ? v : "1".equals(v.toString()) || "true".equals(v.toString());
            case "date":
                return DynamicObject.parseDate(v.toString());
            case "multilang":
                return new OrmLocaleValue(v.toString());
            default:
                return v.toString();
        }
    }

    /** a new record of the type, with the defaults of its fields */
    public static DynamicObject newObject(DynamicObjectType type) {
        DynamicObject obj = new DynamicObject(type);
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicProperty && !"id".equals(p.getName())) {
                obj.getValues().put(p.getName(), defaultValue((DynamicProperty)p));
            }
        }
        return obj;
    }

    public static Object defaultValue(DynamicProperty p) {
        Object def = p.getDefaultValue();
        switch (p.getKind()) {
            case "text":
            case "combo":
            case "mulcombo":
                return def == null ? "" : def.toString();
            case "boolean":
                return def != null && ("1".equals(def.toString()) || "true".equals(def.toString()));
            case "decimal":
                return def == null ? BigDecimal.ZERO : new BigDecimal(def.toString());
            case "integer":
                return def == null ? 0 : Integer.valueOf(def.toString());
            case "multilang":
                return new OrmLocaleValue(def == null ? "" : def.toString());
            case "mulbasedata":
                return new MulBasedataDynamicObjectCollection(p.getRefEntity());
            case "basedata":
                // the record with the default id; "@org" is the request's org, as an org field's default
                return def == null ? null : get().find(p.getRefEntity(), "@org".equals(def) ? RequestContext.get().getOrgId() : def);
            default:
                return def;
        }
    }

    public synchronized long nextId() {
        return ++lastId;
    }

    private LinkedHashMap<Long, DynamicObject> table(String entity) {
        return tables.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    private static Long pk(Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject)pk).getPkValue();
        }
        // A blank or non-numeric pk gives null, and no row is ever stored under null, so find
        // gives null and delete removes nothing; "12.0" reads as 12.
        if (pk == null || pk.toString().trim().isEmpty()) {
            return null;
        }
        try {
            return new BigDecimal(pk.toString().trim()).longValue();
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** a copy of the record with this pk, or null */
    public synchronized DynamicObject find(String entity, Object pk) {
        DynamicObject row = table(entity).get(pk(pk));
        return row == null ? null : copy(row, false);
    }

    /** copies of the records that meet the filters, in the order they were stored */
    public synchronized List<DynamicObject> query(String entity, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject row : new ArrayList<>(table(entity).values())) {
            DynamicObject c = copy(row, false);
            if (Query.matches(c, filters)) {
                result.add(c);
            }
        }
        return result;
    }

    /**
     * Saves the record under its entity: a new one (no pk) gets an id; an existing one takes the values the
     * object holds, so a record loaded with some fields changes only those.
     */
    public synchronized DynamicObject save(String entity, DynamicObject obj) {
        Long id = pk(obj.getPkValue());
        // A pk of 0 counts as new, as does a missing one.
        if (id == null || id == 0L) {
            id = nextId();
        } else if (id > lastId) {
            lastId = id;
        }
        obj.getValues().put("id", id);
        assignEntryIds(obj);
        DynamicObject stored = table(entity).get(id);
        // The table keeps its own copy, with references reduced to their pk, so later changes to
        // obj or its entry rows do not reach the stored row.
        DynamicObject flat = copy(obj, true);
        if (stored == null) {
            table(entity).put(id, flat);
        } else {
            stored.getValues().putAll(flat.getValues());
        }
        return obj;
    }

    private void assignEntryIds(DynamicObject obj) {
        for (Object v : obj.getValues().values()) {
            if (v instanceof DynamicObjectCollection && !(v instanceof MulBasedataDynamicObjectCollection)) {
                int seq = 1;
                for (DynamicObject row : (DynamicObjectCollection)v) {
                    if (pk(row.getPkValue()) == null || pk(row.getPkValue()) == 0L) {
                        row.getValues().put("id", nextId());
                    }
                    // Each save numbers a collection's rows again from 1 in their current order.
                    row.getValues().put("seq", seq++);
                    assignEntryIds(row);
                }
            }
        }
    }

    public synchronized void delete(String entity, Object pk) {
        table(entity).remove(pk(pk));
    }

    /** a deep copy; when stored, references are kept as their pk */
    public static DynamicObject copy(DynamicObject obj, boolean refsAsPk) {
        DynamicObject c = new DynamicObject(obj.getDataEntityType());
        for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            c.getValues().put(e.getKey(), copyValue(e.getValue(), refsAsPk));
        }
        return c;
    }

    private static Object copyValue(Object v, boolean refsAsPk) {
        if (v instanceof DynamicObject) {
            return refsAsPk ? ((DynamicObject)v).getPkValue() : copy((DynamicObject)v, false);
        }
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection src = (DynamicObjectCollection)v;
            DynamicObjectCollection rows = v instanceof MulBasedataDynamicObjectCollection
                ? new MulBasedataDynamicObjectCollection(src.getDynamicObjectType())
                : new DynamicObjectCollection(src.getDynamicObjectType());
            for (DynamicObject row : src) {
                rows.add(copy(row, refsAsPk));
            }
            return rows;
        }
        if (v instanceof Date) {
            return new Date(((Date)v).getTime());
        }
        return v;
    }

    /** the whole database, for a transaction to go back to */
    public synchronized Object snapshot() {
        Map<String, LinkedHashMap<Long, DynamicObject>> copy = new HashMap<>();
        for (Map.Entry<String, LinkedHashMap<Long, DynamicObject>> t : tables.entrySet()) {
            LinkedHashMap<Long, DynamicObject> rows = new LinkedHashMap<>();
            for (Map.Entry<Long, DynamicObject> r : t.getValue().entrySet()) {
                rows.put(r.getKey(), copy(r.getValue(), true));
            }
            copy.put(t.getKey(), rows);
        }
        return copy;
    }

    @SuppressWarnings("unchecked")
    public synchronized void restore(Object snapshot) {
        tables = (Map<String, LinkedHashMap<Long, DynamicObject>>)snapshot;
    }
}
