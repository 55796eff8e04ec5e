// Stand-in for the invoice service and the e-tax platform sign-in: tenant tokens, e-tax accounts (add/update, query, default), login check and status, and a login page that signs an account in; tenants and accounts loaded at start from the file named by -Dstandin.etax (default stubs/example/etax.json).
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public final class EtaxStandIn {

    /** clientId to its tenant {clientId, clientSecret, encryptKey, tenantNo} */
    public static final Map<String, JSONObject> TENANTS = new ConcurrentHashMap<>();
    /** taxNo/account to the e-tax account {taxNo, account, password, etaxRoleType, loginType, appKey, appSecret, cityName} */
    public static final Map<String, JSONObject> ACCOUNTS = new ConcurrentHashMap<>();
    /** taxNo/account signed in, to whether it is also authenticated */
    public static final Map<String, Boolean> LOGINS = new ConcurrentHashMap<>();
    /** companyOuNo/business to the default account */
    public static final Map<String, String> DEFAULTS = new ConcurrentHashMap<>();
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();
    private static final Map<String, JSONArray> BATCHES = new ConcurrentHashMap<>();

    private EtaxStandIn() {
    }

    static void register() {
        Path file = Paths.get(System.getProperty("standin.etax", "stubs/example/etax.json"));
        if (Files.exists(file)) {
            try {
                JSONObject data = JSON.parseObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
                data.getJSONArray("tenants").forEach(t -> TENANTS.put(((JSONObject)t).getString("clientId"), (JSONObject)t));
                data.getJSONArray("accounts").forEach(a -> ACCOUNTS.put(key((JSONObject)a), (JSONObject)a));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        StandInServer.route("/aws/token", EtaxStandIn::token);
        StandInServer.route("/aws/etax/loginCheck", r -> tenant(r, () -> login(r, true)));
        StandInServer.route("/aws/etax/loginStatus", r -> tenant(r, () -> login(r, false)));
        StandInServer.route("/aws/account/addOrUpdate", r -> tenant(r, () -> addOrUpdate(r)));
        StandInServer.route("/aws/account/addOrUpdate/query", r -> tenant(r, () -> reply("0000", null,
            BATCHES.get(String.valueOf(r.getString("batchNo"))))));
        StandInServer.route("/aws/account/query", r -> tenant(r, () -> query(r)));
        StandInServer.route("/aws/account/default", r -> tenant(r, () -> setDefault(r)));
        StandInServer.route("/etax/loginPage", EtaxStandIn::loginPage);
        StandInServer.route("/etax/loginPage/submit", EtaxStandIn::submit);
    }

    private static String key(JSONObject r) {
        return r.getString("taxNo") + "/" + r.getString("account");
    }

    private static JSONObject reply(String errcode, String description, Object data) {
        JSONObject reply = new JSONObject();
        reply.put("errcode", errcode);
        reply.put("description", description);
        reply.put("data", data);
        return reply;
    }

    private static Object token(JSONObject r) {
        JSONObject tenant = TENANTS.get(String.valueOf(r.getString("clientId")));
        if (tenant == null || !tenant.getString("clientSecret").equals(r.getString("clientSecret"))) {
            return reply("1001", "租户授权信息错误", null);
        }
        String token = UUID.randomUUID().toString();
        TOKENS.put(token, tenant.getString("clientId"));
        return reply("0000", null, token);
    }

    /** runs the call for the tenant of a valid access_token */
    private static Object tenant(JSONObject r, java.util.function.Supplier<Object> call) {
        return TOKENS.containsKey(String.valueOf(r.getString("access_token"))) ? call.get()
            : reply("1002", "access_token无效", null);
    }

    private static Object login(JSONObject r, boolean check) {
        JSONObject account = ACCOUNTS.get(key(r));
        if (account == null) {
            return reply("1003", "电子税局账号不存在", null);
        }
        boolean checkAuth = r.getBooleanValue("checkAuth");
        // an automatic-login account is signed in by the service with its stored password
        if (check && "0".equals(account.getString("loginType"))) {
            LOGINS.putIfAbsent(key(r), false);
        }
        Boolean authed = LOGINS.get(key(r));
        String longLinkName = "LL" + Integer.toHexString(key(r).hashCode());
        if (!check && !longLinkName.equals(r.getString("longLinkName"))) {
            return reply("1004", "长连接不存在", null);
        }
        JSONObject data = new JSONObject();
        String role = account.getString("etaxRoleType");
        data.put("needAuth", checkAuth && !Boolean.TRUE.equals(authed));
        data.put("etaxAccountType", authed == null || (!check && checkAuth && !authed) ? -1
            : Integer.valueOf(role == null || role.isEmpty() ? "1" : role));
        data.put("loginType", account.getString("loginType"));
        data.put("longLinkName", longLinkName);
        data.put("loginWebUrl", StandInServer.start() + "/etax/loginPage?taxNo=" + r.getString("taxNo") + "&account="
            + account.getString("account") + "&checkAuth=" + (checkAuth ? "1" : "0"));
        return reply("0000", null, data);
    }

    private static Object loginPage(JSONObject r) {
        StringBuilder page = new StringBuilder("<html><body><h3>电子税务局登录</h3><form action=\"/etax/loginPage/submit\">");
        for (String name : new String[] {"taxNo", "account", "checkAuth"}) {
            page.append("<input type=\"hidden\" name=\"").append(name).append("\" value=\"")
                .append(r.getString(name)).append("\"/>");
        }
        return page.append("<input type=\"password\" name=\"password\"/><button type=\"submit\">登录</button></form>")
            .append("</body></html>").toString();
    }

    private static Object submit(JSONObject r) {
        JSONObject account = ACCOUNTS.get(key(r));
        if (account == null || !String.valueOf(account.getString("password")).equals(r.getString("password"))) {
            return "<html><body>账号或密码错误</body></html>";
        }
        LOGINS.merge(key(r), "1".equals(r.getString("checkAuth")), Boolean::logicalOr);
        return "<html><body>登录成功</body></html>";
    }

    private static Object addOrUpdate(JSONObject r) {
        JSONArray accounts = r.getJSONArray("accounts");
        JSONArray results = new JSONArray();
        for (int i = 0; accounts != null && i < accounts.size(); i++) {
            JSONObject a = accounts.getJSONObject(i);
            JSONObject result = new JSONObject();
            result.put("index", a.getIntValue("index"));
            if (isBlank(a.getString("account")) || isBlank(a.getString("password"))) {
                result.put("status", "-1");
                result.put("description", "电子税局账号和密码不能为空");
            } else {
                JSONObject account = new JSONObject();
                account.put("taxNo", a.getString("taxNo"));
                account.put("account", a.getString("account"));
                account.put("password", a.getString("password"));
                account.put("etaxRoleType", a.getString("etaxRoleType"));
                account.put("loginType", a.getString("loginTypes"));
                account.put("appKey", a.getString("appKey"));
                account.put("appSecret", a.getString("appSecret"));
                account.put("cityName", a.getString("cityName"));
                ACCOUNTS.put(key(account), account);
                result.put("status", "1");
            }
            results.add(result);
        }
        String batchNo = UUID.randomUUID().toString();
        BATCHES.put(batchNo, results);
        JSONObject data = new JSONObject();
        data.put("batchNo", batchNo);
        return reply("0000", null, data);
    }

    private static Object query(JSONObject r) {
        r.put("account", r.getString("loginAccountUid"));
        JSONObject account = ACCOUNTS.get(key(r));
        if (account == null) {
            return reply("1003", "电子税局账号不存在", null);
        }
        JSONObject etaxAccount = new JSONObject();
        etaxAccount.put("account", account.getString("account"));
        etaxAccount.put("accountPasswd", account.getString("password"));
        JSONObject data = new JSONObject();
        // the query gives the role in its own codes, 1 to 10, in the order of the apply codes below
        String role = account.getString("etaxRoleType");
        int code = java.util.Arrays.asList("09", "03", "02", "01", "05", "07", "08", "10", "11", "12").indexOf(role) + 1;
        data.put("etaxRoleType", code == 0 ? null : String.valueOf(code));
        data.put("loginType", account.getString("loginType"));
        data.put("appKey", account.getString("appKey"));
        data.put("appSecret", account.getString("appSecret"));
        data.put("etaxAccount", encrypt(etaxAccount.toJSONString(),
            TENANTS.get(TOKENS.get(r.getString("access_token"))).getString("encryptKey")));
        return reply("0000", null, data);
    }

    private static Object setDefault(JSONObject r) {
        String account = r.getString("account");
        if (ACCOUNTS.values().stream().noneMatch(a -> a.getString("account").equals(account))) {
            return reply("1003", "电子税局账号不存在", null);
        }
        for (String business : String.valueOf(r.getString("defaultBusiness")).split(",")) {
            if (!business.isEmpty()) {
                DEFAULTS.put(r.getString("companyOuNo") + "/" + business, account);
            }
        }
        return reply("0000", null, null);
    }

    private static String encrypt(String text, String key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
