/*
 * Looks up company names and tax numbers on the open-invoice service by keyword, returning an
 * empty list instead of failing.
 */
package kd.imc.bdm.common.service;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.model.CompanyInfo;
import kd.imc.bdm.common.util.HttpUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;

/**
 * @Description 开票服务：企业抬头查询
 */
public class OpenInvoiceService {

    private static final Log LOGGER = LogFactory.getLog(OpenInvoiceService.class);

    private static final int TIMEOUT = 10000;

    /**
     * 按名称关键字查询企业抬头，查询失败时返回空列表
     */
    public List<CompanyInfo> queryCompany(String keyword) {
        JSONObject body = new JSONObject();
        body.put("keyword", keyword);
        try {
            // The service base URL comes from configuration and "/company/query" is appended.
            String url = ImcConfigUtil.getValue("bdm_open_invoice", "url");
            JSONObject response = JSON.parseObject(HttpUtil.doPostJson(url + "/company/query", null, null,
                body.toJSONString(), TIMEOUT, TIMEOUT));
            // This service reports success as errorCode "0000", unlike the errcode field read by
            // AwsFpyService.
            if (ErrorType.SUCCESS.getCode().equals(response.getString("errorCode"))) {
                // Each element of data is mapped to CompanyInfo by its JSON field names.
                return response.getJSONArray("data").toJavaList(CompanyInfo.class);
            }
            // A non-success reply is logged with its errorMsg and falls through to the empty list.
            LOGGER.error("query company failed: " + response.getString("errorMsg"));
        } catch (IOException | RuntimeException e) {
            LOGGER.error("query company", e);
        }
        // A new mutable list, so callers may add to it.
        return new ArrayList<>();
    }
}
