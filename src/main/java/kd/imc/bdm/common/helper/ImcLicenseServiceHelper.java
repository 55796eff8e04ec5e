/*
 * Calls the license service over HTTP through HttpUtil.postForResponse, with service id
 * bdm_license_service and a fixed timeout, and reads product numbers from config. Each remote
 * method builds a JSON body, posts it to its own path and checks the reply against
 * ErrorType.SUCCESS. A failed reply gives a fallback: 0, an empty map, or the error message.
 */
package kd.imc.bdm.common.helper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.imc.bdm.common.constant.PermissionEnum;
import kd.imc.bdm.common.enums.CacheKeyEnum;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.HttpUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;

/**
 * @Description 许可服务：许可数量、许可有效期、产品序列号，以及授权数据同步到许可(AWS)系统
 */
public class ImcLicenseServiceHelper {

    private static final int TIMEOUT = 30000;

    /**
     * 产品序列号，true为开票服务，false为收票服务；未配置时为null
     */
    public static String getProductNum(boolean isIssue) {
        // The flag picks between two config keys of the same bdm_product_number type.
        return ImcConfigUtil.getValue(isIssue ? CacheKeyEnum.BDM_ISSUE_PRODUCT_NUM : CacheKeyEnum.BDM_RECEIVE_PRODUCT_NUM);
    }

    /**
     * 未配置产品序列号时，操作前弹出产品序列号填写界面
     */
    public static boolean isShowPop(boolean isIssue) {
        return StringUtils.isBlank(getProductNum(isIssue));
    }

    /**
     * 服务的许可总数，许可服务未返回许可时为0
     */
    public static int getLicenseTotalNumber(String permissionNo) {
        JSONObject body = new JSONObject();
        body.put("permissionNo", permissionNo);
        MsgResponse response = post("/license/total", body);
        // The data is read through its string form, so a reply carrying 50 gives the int 50.
        return isSuccess(response) ? Integer.parseInt(String.valueOf(response.getData())) : 0;
    }

    /**
     * 许可分组的有效期(beginDate、expireDate)，没有时为空
     */
    public static Map<String, Date> getDateRange(long licenceGroupId) {
        JSONObject body = new JSONObject();
        body.put("groupId", licenceGroupId);
        MsgResponse response = post("/license/dateRange", body);
        Map<String, Date> range = new HashMap<>(4);
        if (isSuccess(response) && response.getData() != null) {
            // The reply data must be a JSON object with beginDate and expireDate, and each one is
            // parsed to a Date.
            JSONObject data = (JSONObject)response.getData();
            range.put("beginDate", data.getDate("beginDate"));
            range.put("expireDate", data.getDate("expireDate"));
        }
        return range;
    }

    /**
     * 同步授权数据，businessType：0授权，1取消授权，3定时同步
     *
     * @return 错误信息，同步成功时为空
     */
    public static String syncPermssion2Aws(DynamicObject[] permissions, String businessType) {
        JSONArray items = new JSONArray();
        for (DynamicObject permission : permissions) {
            String serverGroup = permission.getString("servergroup");
            JSONObject item = new JSONObject();
            item.put("taxNo", permission.getString("epinfo.number"));
            item.put("serverGroup", serverGroup);
            // Only servergroup "0" uses the issue product number; "1", "2" or anything else gets
            // the receive one. The config is read again for each permission.
            item.put("productNumber", getProductNum(PermissionEnum.ISSUE_INVOICE_SERVICE.getPermissionNo().equals(serverGroup)));
            item.put("validStartTime", permission.getDate("validstarttime"));
            item.put("validEndTime", permission.getDate("validendtime"));
            items.add(item);
        }
        JSONObject body = new JSONObject();
        body.put("businessType", businessType);
        body.put("permissions", items);
        MsgResponse response = post("/license/syncPermission", body);
        // Success returns an empty string, so callers test for blank rather than null.
        return isSuccess(response) ? "" : response.getErrorMsg();
    }

    private static boolean isSuccess(MsgResponse response) {
        return ErrorType.SUCCESS.getCode().equals(response.getErrorCode());
    }

    private static MsgResponse post(String path, JSONObject body) {
        return HttpUtil.postForResponse("bdm_license_service", path, body, TIMEOUT);
    }
}
