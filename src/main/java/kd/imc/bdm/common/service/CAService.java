/*
 * Calls the CA certificate service and records certificates on enterprise records. caApply and
 * caUpdate send single requests, and their replies come back to the caller. batchApplyCA collects
 * the enterprises that still lack a CA, sends them in one request, and marks each returned tax
 * number as holding a CA. Every request goes through post, so they share one configured service
 * and timeout.
 */
package kd.imc.bdm.common.service;

import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.HttpUtil;

/**
 * @Description CA证书服务
 */
public class CAService {

    private static final Log LOGGER = LogFactory.getLog(CAService.class);

    private static final int TIMEOUT = 30000;

    /**
     * 申请CA证书，默认两年有效
     */
    public static MsgResponse caApply(String epname, String taxNo, String publicPerson) {
        JSONObject body = new JSONObject();
        body.put("epname", epname);
        body.put("taxNo", taxNo);
        body.put("publicPerson", publicPerson);
        // The reply is returned as given; this method does not record the certificate on the
        // enterprise.
        return post("/ca/apply", body);
    }

    /**
     * 更新CA证书
     */
    public static MsgResponse caUpdate(String taxNo) {
        JSONObject body = new JSONObject();
        body.put("taxNo", taxNo);
        return post("/ca/update", body);
    }

    /**
     * 为授权的发票权限批量申请CA，申请成功的企业记录CA状态和有效期
     */
    public static void batchApplyCA(List<DynamicObject> permissions) {
        JSONArray enterprises = new JSONArray();
        for (DynamicObject permission : permissions) {
            // Permissions without an enterprise, missing enterprise records, and enterprises whose
            // castatus is already "1" are skipped, so repeated calls do not reapply for them.
            DynamicObject epinfo = permission.getDynamicObject("epinfo");
            if (epinfo == null) {
                continue;
            }
            DynamicObject enterprise = BusinessDataServiceHelper.loadSingle(epinfo.getPkValue(), "bdm_enterprise_baseinfo");
            if (enterprise == null || "1".equals(enterprise.getString("castatus"))) {
                continue;
            }
            JSONObject item = new JSONObject();
            // The enterprise number field is sent as its tax number and is used below to match
            // certificates back.
            item.put("epname", enterprise.getString("name"));
            item.put("taxNo", enterprise.getString("number"));
            item.put("publicPerson", enterprise.getString("publicperson"));
            enterprises.add(item);
        }
        // With nothing to apply no request is sent.
        if (enterprises.isEmpty()) {
            return;
        }
        JSONObject body = new JSONObject();
        body.put("enterprises", enterprises);
        MsgResponse response = post("/ca/batchApply", body);
        // On a failed batch the failure is logged and no enterprise is updated.
        if (!ErrorType.SUCCESS.getCode().equals(response.getErrorCode())) {
            LOGGER.error("batch apply CA failed: " + response.getErrorMsg());
            return;
        }
        // A successful reply's data is read as a JSONArray with one object per certificate holding
        // taxNo, startTime and endTime.
        JSONArray certificates = (JSONArray)response.getData();
        for (int i = 0; i < certificates.size(); i++) {
            JSONObject certificate = certificates.getJSONObject(i);
            // Each certificate is matched to an enterprise whose number equals its taxNo; a tax
            // number with no enterprise is skipped.
            DynamicObject enterprise = BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo",
                "castatus,castarttime,caendtime", new QFilter("number", "=",
                    certificate.getString("taxNo")).toArray());
            if (enterprise != null) {
                enterprise.set("castatus", "1");
                // Start and end times arrive as epoch milliseconds and are stored as dates.
                enterprise.set("castarttime", new Date(certificate.getLongValue("startTime")));
                enterprise.set("caendtime", new Date(certificate.getLongValue("endTime")));
                ImcSaveServiceHelper.update(enterprise);
            }
        }
    }

    private static MsgResponse post(String path, JSONObject body) {
        // Every request goes to the bdm_ca_service endpoint plus the given path, with a 30-second
        // timeout.
        return HttpUtil.postForResponse("bdm_ca_service", path, body, TIMEOUT);
    }
}
