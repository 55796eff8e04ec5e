// Stand-in for the CA certificate service: issues a two-year certificate for a tax number, renews only one it issued.
package standin;

import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public final class CaStandIn {

    /** tax number to its certificate {taxNo, epname, publicPerson, startTime, endTime} */
    public static final Map<String, JSONObject> CERTIFICATES = new ConcurrentHashMap<>();

    private CaStandIn() {
    }

    static void register() {
        StandInServer.route("/ca/apply", CaStandIn::apply);
        StandInServer.route("/ca/update", CaStandIn::update);
        StandInServer.route("/ca/batchApply", CaStandIn::batchApply);
    }

    private static JSONObject apply(JSONObject request) {
        if (isBlank(request.getString("taxNo")) || isBlank(request.getString("epname"))) {
            return StandInServer.reply("1001", "税号和企业名称不能为空", null);
        }
        return StandInServer.reply("0000", null, issue(request));
    }

    private static JSONObject update(JSONObject request) {
        JSONObject certificate = CERTIFICATES.get(String.valueOf(request.getString("taxNo")));
        if (certificate == null) {
            return StandInServer.reply("1002", "该税号未申请CA证书", null);
        }
        // Renewal reissues from the stored certificate, so the new one starts now, ends two years
        // on and replaces the old entry under the same tax number.
        return StandInServer.reply("0000", null, issue(certificate));
    }

    private static JSONObject batchApply(JSONObject request) {
        JSONArray issued = new JSONArray();
        JSONArray enterprises = request.getJSONArray("enterprises");
        // Entries with a blank tax number or name are skipped silently rather than rejected, and a
        // missing list gives an empty result with code 0000.
        for (int i = 0; enterprises != null && i < enterprises.size(); i++) {
            JSONObject enterprise = enterprises.getJSONObject(i);
            if (!isBlank(enterprise.getString("taxNo")) && !isBlank(enterprise.getString("epname"))) {
                issued.add(issue(enterprise));
            }
        }
        return StandInServer.reply("0000", null, issued);
    }

    private static JSONObject issue(JSONObject request) {
        Calendar end = Calendar.getInstance();
        JSONObject certificate = new JSONObject();
        certificate.put("taxNo", request.getString("taxNo"));
        certificate.put("epname", request.getString("epname"));
        certificate.put("publicPerson", request.getString("publicPerson"));
        certificate.put("startTime", end.getTimeInMillis());
        end.add(Calendar.YEAR, 2);
        certificate.put("endTime", end.getTimeInMillis());
        CERTIFICATES.put(certificate.getString("taxNo"), certificate);
        return certificate;
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
