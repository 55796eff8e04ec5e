// Stand-in for the licence server (licence totals, validity dates, permission sync to the product order): it always refuses.
package standin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public final class LicenceStandIn {

    /** the permission syncs received, in order */
    public static final List<JSONObject> SYNCS = new CopyOnWriteArrayList<>();

    private LicenceStandIn() {
    }

    static void register() {
        StandInServer.route("/license/total", r -> StandInServer.reply("4001", "服务" + r.getString("permissionNo") + "没有许可", null));
        StandInServer.route("/license/dateRange", r -> StandInServer.reply("4002", "许可分组" + r.getString("groupId") + "没有有效期", null));
        StandInServer.route("/license/syncPermission", LicenceStandIn::sync);
    }

    private static JSONObject sync(JSONObject request) {
        SYNCS.add(request);
        JSONArray permissions = request.getJSONArray("permissions");
        StringBuilder numbers = new StringBuilder();
        for (int i = 0; permissions != null && i < permissions.size(); i++) {
            String number = permissions.getJSONObject(i).getString("productNumber");
            if (number != null && numbers.indexOf(number) < 0) {
                numbers.append(numbers.length() == 0 ? "" : "、").append(number);
            }
        }
        return StandInServer.reply("4003", String.format("许可校验未通过：产品序列号%s下没有可用的产品订单许可，%d条授权数据未同步",
            numbers.length() == 0 ? "(空)" : numbers, permissions == null ? 0 : permissions.size()), null);
    }
}
