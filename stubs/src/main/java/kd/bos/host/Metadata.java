// Part of the platform stand-in: reads the project's form and entity metadata (src/main/resources/metadata/<id>.json).
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.field.ComboItem;

/**
 * One form or entity: its plug-ins, fields, entries, controls and operations.
 */
public class Metadata {

    private static final Map<String, Metadata> CACHE = new HashMap<>();

    private final String id;
    private final JSONObject json;
    private final MainEntityType entityType;

    private Metadata(String id, JSONObject json) {
        this.id = id;
        this.json = json;
        this.entityType = new MainEntityType(json.getString("entity") == null ? id : json.getString("entity"));
        addFields(entityType, json.getJSONObject("fields"));
        JSONObject entries = json.getJSONObject("entries");
        if (entries != null) {
            for (String key : entries.keySet()) {
                EntityType rowType = new EntityType(key);
                addFields(rowType, entries.getJSONObject(key));
                entityType.addProperty(new EntryProp(key, rowType));
            }
        }
    }

    /** the metadata of a form or entity, or null when the project has none */
    public static synchronized Metadata find(String id) {
        if (id == null) {
            return null;
        }
        if (!CACHE.containsKey(id)) {
            CACHE.put(id, read(id));
        }
        return CACHE.get(id);
    }

    /** the entity type of a form or entity; an entity without metadata gets an empty type that takes any name */
    public static MainEntityType entityType(String id) {
        Metadata meta = find(id);
        if (meta != null) {
            return meta.entityType;
        }
        return new MainEntityType(id);
    }

    private static Metadata read(String id) {
        try (InputStream in = Metadata.class.getClassLoader().getResourceAsStream("metadata/" + id + ".json")) {
            if (in == null) {
                return null;
            }
            byte[] bytes = readAll(in);
            return new Metadata(id, JSON.parseObject(new String(bytes, StandardCharsets.UTF_8), Feature.OrderedField));
        } catch (IOException e) {
            throw new IllegalStateException("metadata " + id, e);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void addFields(DynamicObjectType type, JSONObject fields) {
        type.addProperty(new DynamicProperty("id", "integer", "id", null));
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> f : fields.entrySet()) {
            JSONObject spec = f.getValue() instanceof JSONObject ? (JSONObject)f.getValue() : new JSONObject();
            String kind = f.getValue() instanceof String ? (String)f.getValue() : spec.getString("type");
            String caption = spec.getString("caption");
            Object def = spec.get("default");
            if ("combo".equals(kind) || "mulcombo".equals(kind)) {
                List<ComboItem> items = new ArrayList<>();
                JSONArray arr = spec.getJSONArray("items");
                for (int i = 0; arr != null && i < arr.size(); i++) {
                    JSONArray item = arr.getJSONArray(i);
                    items.add(new ComboItem(new LocaleString(item.getString(1)), item.getString(0)));
                }
                type.addProperty(new ComboProp(f.getKey(), kind, caption, def, items));
            } else {
                DynamicProperty p = new DynamicProperty(f.getKey(), kind, caption, def);
                p.setExtend(spec.getBooleanValue("ext"));
                type.addProperty(p);
            }
        }
    }

    public String getId() {
        return id;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public String getCaption() {
        return json.getString("caption");
    }

    /** the entity a list form lists, or null for a bill or base-data form */
    public String getListEntity() {
        return json.getString("list");
    }

    public List<String> getPlugins() {
        JSONArray arr = json.getJSONArray("plugins");
        return arr == null ? Collections.<String>emptyList() : arr.toJavaList(String.class);
    }

    /** control key to the simple class name of its control type */
    public Map<String, String> getControls() {
        JSONObject controls = json.getJSONObject("controls");
        Map<String, String> result = new LinkedHashMap<>();
        if (controls != null) {
            for (String key : controls.keySet()) {
                result.put(key, controls.getString(key));
            }
        }
        return result;
    }

    /** toolbar item key to the key of the operation it runs */
    public JSONObject getItems() {
        return json.getJSONObject("items");
    }

    /** the operation with this key: type, plugins and validators; null when the form has none */
    public JSONObject getOperation(String key) {
        JSONObject ops = json.getJSONObject("operations");
        return ops == null ? null : ops.getJSONObject(key);
    }

    /** entry key to the number of blank rows a new form starts with ("entryRows") */
    public Map<String, Integer> getEntryRows() {
        JSONObject rows = json.getJSONObject("entryRows");
        return rows == null ? Collections.<String, Integer>emptyMap() : rows.toJavaObject(Map.class);
    }
}
