// Stand-in for the platform's JSON conversion, through fastjson; a record is written as the map of its values, a referenced record with its own values (its references as ids).
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;

public class SerializationUtils {

    public static String toJsonString(Object obj) {
        return JSON.toJSONString(plain(obj, true));
    }

    public static <T> T fromJsonString(String json, Class<T> cls) {
        return JSON.parseObject(json, cls);
    }

    private static Object plain(Object obj, boolean resolve) {
        if (obj instanceof DynamicObject) {
            DynamicObject record = (DynamicObject)obj;
            Map<String, Object> map = new LinkedHashMap<>();
            for (String key : record.getValues().keySet()) {
                Object value = resolve ? record.get(key) : record.getValues().get(key);
                map.put(key, plain(value, resolve && !(value instanceof DynamicObject)));
            }
            return map;
        }
        if (obj instanceof Collection && !((Collection<?>)obj).isEmpty()
            && ((Collection<?>)obj).iterator().next() instanceof DynamicObject) {
            List<Object> list = new ArrayList<>();
            for (Object o : (Collection<?>)obj) {
                list.add(plain(o, resolve));
            }
            return list;
        }
        return obj;
    }
}
