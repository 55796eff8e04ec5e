// Stand-in for the Leqi (乐企) tax platform: a test request checks the Leqi id and secret against the enterprises it knows (loaded at start from the file named by -Dstandin.leqi, default stubs/example/leqi.json when present); init registers a tax number and its role.
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public final class LeqiStandIn {

    /** Leqi id to the enterprise it belongs to {leqiId, taxNo, secret} */
    public static final Map<String, JSONObject> ENTERPRISES = new ConcurrentHashMap<>();

    /** tax number to the role registered by init */
    public static final Map<String, String> INITIALISED = new ConcurrentHashMap<>();

    private LeqiStandIn() {
    }

    static void register() {
        Path file = Paths.get(System.getProperty("standin.leqi", "stubs/example/leqi.json"));
        if (Files.exists(file)) {
            try {
                JSONArray enterprises = JSON.parseArray(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
                for (int i = 0; i < enterprises.size(); i++) {
                    JSONObject e = enterprises.getJSONObject(i);
                    add(e.getString("leqiId"), e.getString("taxNo"), e.getString("secret"));
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        StandInServer.route("/leqi/test", LeqiStandIn::test);
        StandInServer.route("/leqi/init", LeqiStandIn::init);
    }

    public static void add(String leqiId, String taxNo, String secret) {
        JSONObject enterprise = new JSONObject();
        enterprise.put("leqiId", leqiId);
        enterprise.put("taxNo", taxNo);
        enterprise.put("secret", secret);
        ENTERPRISES.put(leqiId, enterprise);
    }

    /** the access unit (jrdwptbh) signs in with its secret; the using unit (sydwptbh) must belong to nsrsbh */
    private static JSONObject test(JSONObject request) {
        JSONObject access = ENTERPRISES.get(String.valueOf(request.getString("jrdwptbh")));
        if (access == null || !access.getString("secret").equals(request.getString("lqSecret"))) {
            return StandInServer.reply("2001", "乐企ID或密钥错误", null);
        }
        JSONObject user = ENTERPRISES.get(String.valueOf(request.getString("sydwptbh")));
        if (user == null || !user.getString("taxNo").equals(request.getString("nsrsbh"))) {
            return StandInServer.reply("2002",
                "输入的纳税人识别号/统一社会信用代码与登录的纳税人识别号/统一社会信用代码不一致", null);
        }
        return StandInServer.reply("0000", null, null);
    }

    private static JSONObject init(JSONObject request) {
        String taxNo = request.getString("taxNo");
        if (taxNo == null || taxNo.trim().isEmpty()) {
            return StandInServer.reply("2003", "税号不能为空", null);
        }
        INITIALISED.put(taxNo, String.valueOf(request.getString("role")));
        return StandInServer.reply("0000", null, null);
    }
}
