/*
 * Looks up invoice service endpoint paths by short key, from a fixed map filled once when the
 * class loads and only read afterwards.
 */
package kd.imc.bdm.common.constant;

import java.util.HashMap;
import java.util.Map;

/**
 * @Description 发票服务接口路径
 */
public class AwsFpyConstant {

    /**
     * Five entries fit under the resize threshold of 6 (8 × 0.75), so the map never grows.
     */
    private static final Map<String, String> URLS = new HashMap<>(8);

    static {
        URLS.put("access_token", "/aws/token");
        URLS.put("query_e_invoice_account", "/aws/account/query");
        URLS.put("add_or_update_account", "/aws/account/addOrUpdate");
        URLS.put("query_add_or_update_account", "/aws/account/addOrUpdate/query");
        URLS.put("set_default_account", "/aws/account/default");
    }

    /**
     * Returns null for a key that is not in the map, and that null is then passed on as the
     * request path.
     */
    public static String getUrl(String key) {
        return URLS.get(key);
    }
}
