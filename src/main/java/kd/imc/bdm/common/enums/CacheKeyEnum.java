/*
 * Each constant names a config type, a key within that type and an optional default;
 * ImcConfigUtil.getValue takes a constant to look up its value.
 */
package kd.imc.bdm.common.enums;

/**
 * @Description 参数配置和缓存的key
 */
public enum CacheKeyEnum {

    ELE_SCHEDULE_CONFIG("bdm_ele_schedule", "show", null),

    /**
     * Shares the bdm_product_number type with BDM_RECEIVE_PRODUCT_NUM, and the two are told apart
     * only by key.
     */
    BDM_ISSUE_PRODUCT_NUM("bdm_product_number", "issue", null),

    BDM_RECEIVE_PRODUCT_NUM("bdm_product_number", "receive", null),

    /**
     * The only constant with a non-null default.
     */
    IREW_INVOICE_PERMISSION_AUTH_GROUP_ID("irew_invoice_permission", "auth_group_id", "1000000000000000002"),

    MAIL_AUTH_TENANT("mail_modern_auth", "tenant", null);

    private final String configType;
    private final String configKey;
    private final String defaultValue;

    CacheKeyEnum(String configType, String configKey, String defaultValue) {
        this.configType = configType;
        this.configKey = configKey;
        this.defaultValue = defaultValue;
    }

    public String getConfigType() {
        return configType;
    }

    public String getConfigKey() {
        return configKey;
    }

    public String getDefaultValue() {
        return defaultValue;
    }
}
