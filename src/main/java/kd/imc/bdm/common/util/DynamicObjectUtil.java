/*
 * Converts platform data packages to and from fastjson objects, and reads ids as longs.
 * dynamicObject2Json walks the entity type's properties recursively: entry rows become arrays and
 * references become primary keys. dynamicObject2Bean maps a package onto a Java class through that
 * JSON. json2DynamicObjectContainItems walks the target's properties the other way and rebuilds
 * entry rows from arrays.
 */
package kd.imc.bdm.common.util;

import java.util.Date;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

/**
 * @Description DynamicObject工具类
 */
public class DynamicObjectUtil {

    /**
     * 基础资料取主键，主键或数值取其值，null为0
     */
    public static long getDynamicObjectLongValue(Object value) {
        // A reference object is first reduced to its primary key, and then the number and string
        // cases run on that key.
        if (value instanceof DynamicObject) {
            value = ((DynamicObject)value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number)value).longValue();
        }
        // Strings are trimmed and parsed, so " 42 " gives 42 and a blank or null value gives 0.
        // Non-numeric text throws NumberFormatException.
        return value == null || value.toString().trim().isEmpty() ? 0L : Long.parseLong(value.toString().trim());
    }

    public static boolean checkDynamicObjectHasField(DynamicObject obj, String field) {
        // True only when the field is declared on the package's own entity type.
        return obj.getDataEntityType().getProperty(field) != null;
    }

    public static <T> T dynamicObject2Bean(Class<T> type, DynamicObject obj) {
        return dynamicObject2Json(obj).toJavaObject(type);
    }

    /**
     * 数据包转json，基础资料取主键，分录转数组
     */
    public static JSONObject dynamicObject2Json(DynamicObject obj) {
        // The true flag makes the object keep its keys in property order.
        JSONObject json = new JSONObject(true);
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            Object value = obj.get(p.getName());
            // Entry collections recurse row by row, so nested entries become nested arrays.
            if (value instanceof DynamicObjectCollection) {
                JSONArray rows = new JSONArray();
                for (DynamicObject row : (DynamicObjectCollection)value) {
                    rows.add(dynamicObject2Json(row));
                }
                value = rows;
            } else if (value instanceof DynamicObject) {
                value = ((DynamicObject)value).getPkValue();
            } else if (value instanceof OrmLocaleValue) {
                value = value.toString();
            } else if (value instanceof Date) {
                // Dates become epoch milliseconds and localized text becomes its string form.
                // Other values pass through unchanged.
                value = ((Date)value).getTime();
            }
            json.put(p.getName(), value);
        }
        return json;
    }

    /**
     * json的值(含分录和主键)写入数据包，只写数据包有的字段
     */
    public static void json2DynamicObjectContainItems(JSONObject json, DynamicObject target) {
        // Only properties of the target type are visited, so extra JSON keys are ignored. A
        // property whose key is absent from the JSON keeps its current value.
        for (IDataEntityProperty p : target.getDataEntityType().getProperties()) {
            if (!json.containsKey(p.getName())) {
                continue;
            }
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(p.getName());
                // Existing rows are dropped and rebuilt from the array. A null array leaves the
                // entry empty.
                rows.clear();
                JSONArray arr = json.getJSONArray(p.getName());
                for (int i = 0; arr != null && i < arr.size(); i++) {
                    json2DynamicObjectContainItems(arr.getJSONObject(i), rows.addNew());
                }
            } else {
                // Values are written as they are, so a reference field receives whatever the JSON
                // holds, such as the primary key produced by dynamicObject2Json.
                target.set(p.getName(), json.get(p.getName()));
            }
        }
    }
}
