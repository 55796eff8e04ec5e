// Stand-in for the customs-declaration developer API (its fixed hosts reached through the JVM's HTTP proxy): knows developers by app key, checks the sign, answers queryDeveloperInfo; developers are loaded at start from -Dstandin.customsDevelopers (default stubs/example/customs-developers.json).
package standin;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public final class CustomsStandIn {

    /** app key to its developer {appKey, secret, taxNo} */
    public static final Map<String, JSONObject> DEVELOPERS = new ConcurrentHashMap<>();

    private CustomsStandIn() {
    }

    static void register() {
        Path file = Paths.get(System.getProperty("standin.customsDevelopers", "stubs/example/customs-developers.json"));
        if (Files.exists(file)) {
            try {
                JSONArray developers = JSON.parseArray(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
                for (int i = 0; i < developers.size(); i++) {
                    JSONObject d = developers.getJSONObject(i);
                    add(d.getString("appKey"), d.getString("secret"), d.getString("taxNo"));
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        // the API is called at its bare host names, so requests arrive at the root path
        StandInServer.route("/", CustomsStandIn::call);
    }

    public static void add(String appKey, String secret, String taxNo) {
        JSONObject developer = new JSONObject();
        developer.put("appKey", appKey);
        developer.put("secret", secret);
        developer.put("taxNo", taxNo);
        DEVELOPERS.put(appKey, developer);
    }

    private static JSONObject call(JSONObject request) {
        JSONObject developer = DEVELOPERS.get(String.valueOf(request.getString("app_key")));
        if (developer == null) {
            return answer("1001", "app_key不存在", null);
        }
        if (!sign(request, developer.getString("secret")).equals(request.getString("sign"))) {
            return answer("1002", "签名错误", null);
        }
        if (!"queryDeveloperInfo".equals(request.getString("name"))) {
            return answer("1003", "接口不存在", null);
        }
        try {
            JSONObject inner = JSON.parseObject(URLDecoder.decode(request.getString("data"), "UTF-8"));
            if (!developer.getString("appKey").equals(inner.getString("app_key"))) {
                return answer("1004", "业务参数app_key不一致", null);
            }
        } catch (Exception e) {
            return answer("1005", "业务参数格式错误", null);
        }
        JSONObject info = new JSONObject();
        info.put("nsrsbh", developer.getString("taxNo"));
        info.put("app_key", developer.getString("appKey"));
        JSONArray data = new JSONArray();
        data.add(info);
        return answer("1000", "成功", data);
    }

    /** MD5, upper-case hex, of secret + every other parameter as name and value in name order + secret */
    private static String sign(JSONObject request, String secret) {
        StringBuilder text = new StringBuilder(secret);
        for (Map.Entry<String, Object> p : new TreeMap<>(request).entrySet()) {
            if (!"sign".equals(p.getKey()) && p.getValue() != null) {
                text.append(p.getKey()).append(p.getValue());
            }
        }
        text.append(secret);
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject answer(String code, String msg, Object data) {
        JSONObject inner = new JSONObject();
        inner.put("code", code);
        inner.put("msg", msg);
        inner.put("data", data);
        JSONObject reply = new JSONObject();
        reply.put("data", inner);
        return reply;
    }
}
