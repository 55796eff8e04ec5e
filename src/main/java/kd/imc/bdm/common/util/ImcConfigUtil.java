/*
 * Reads values from the parameter configuration entity, where each row is keyed by config_type and
 * config_key. Callers can ask for one value by type and key, for one value by a CacheKeyEnum that
 * supplies both, or for every key of a type as a map.
 */
package kd.imc.bdm.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.enums.CacheKeyEnum;

/**
 * @Description 参数配置(invsm_param_configuration)读取工具类
 */
public class ImcConfigUtil {

    private static final String CONFIG_ENTITY = "invsm_param_configuration";

    /**
     * 按配置类型和配置key取配置值，没有配置时返回null
     */
    public static String getValue(String configType, String configKey) {
        QFilter filter = new QFilter("config_type", "=", configType).and("config_key", "=", configKey);
        DynamicObject config = QueryServiceHelper.queryOne(CONFIG_ENTITY, "config_value", filter.toArray());
        // A missing row gives null rather than an exception.
        return config == null ? null : config.getString("config_value");
    }

    /**
     * 取一个配置类型下的全部配置，key为配置key
     */
    public static Map<String, String> getValue(String configType) {
        // The linked map keeps query order. If a key appears twice, the later row's value is kept.
        Map<String, String> values = new LinkedHashMap<>();
        for (DynamicObject config : QueryServiceHelper.query(CONFIG_ENTITY, "config_key,config_value",
            new QFilter("config_type", "=", configType).toArray())) {
            values.put(config.getString("config_key"), config.getString("config_value"));
        }
        return values;
    }

    public static String getValue(CacheKeyEnum key) {
        // Only the enum's config type and config key are used, and the value is read from the
        // entity on every call.
        return getValue(key.getConfigType(), key.getConfigKey());
    }
}
