/*
 * Posts JSON to the platform and turns every failure into a KDBizException. post resolves the base
 * URL, appends the path, parses the reply and checks errorCode; requestTest first copies the
 * access enterprise's ID and secret into the config, and init always uses the configured URL.
 */
package kd.imc.bdm.lqpt.service;

import java.io.IOException;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.util.HttpUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.lqpt.model.LqEpConfig;

/**
 * @Description 乐企纳税人服务
 */
public class TaxpayerService {

    private static final Log LOGGER = LogFactory.getLog(TaxpayerService.class);

    private static final int TIMEOUT = 30000;

    /**
     * 测试乐企配置，失败时抛出乐企返回的错误信息。使用单位以对应接入单位(accessEpInfoId)的乐企ID和密钥接入
     */
    public void requestTest(LqEpConfig config, long accessEpInfoId) {
        // Zero means no access enterprise, so the config's own ID and secret are sent; the copy
        // must come before the config is turned into JSON below.
        if (accessEpInfoId != 0L) {
            DynamicObject access = BusinessDataServiceHelper.loadSingle(accessEpInfoId, "bdm_enterprise_baseinfo");
            config.setJrdwptbh(access.getString("leqiid"));
            config.setLqSecret(access.getString("leqisecret"));
        }
        // An empty or whitespace-only URL counts as none, so post reads the configured one.
        String url = StringUtils.isBlank(config.getBaseUrl()) ? null : config.getBaseUrl();
        post(url, "/leqi/test", (JSONObject)JSON.toJSON(config));
    }

    /**
     * 初始化乐企数据：登记税号和企业角色
     */
    public void init(String taxNo, String enterpriseRole) {
        JSONObject body = new JSONObject();
        body.put("taxNo", taxNo);
        body.put("role", enterpriseRole);
        post(null, "/leqi/init", body);
    }

    private void post(String baseUrl, String path, JSONObject body) {
        String url = baseUrl == null ? ImcConfigUtil.getValue("bdm_leqi", "url") : baseUrl;
        JSONObject response;
        // Transport and runtime failures, including a reply that is not JSON, are logged with the
        // path and rethrown carrying only their message.
        try {
            response = JSON.parseObject(HttpUtil.doPostJson(url + path, null, null, body.toJSONString(), TIMEOUT,
                TIMEOUT));
        } catch (IOException | RuntimeException e) {
            LOGGER.error("leqi " + path, e);
            throw new KDBizException(e.getMessage());
        }
        // The comparison starts from the success code, so a reply without errorCode also counts as
        // a failure.
        if (!ErrorType.SUCCESS.getCode().equals(response.getString("errorCode"))) {
            throw new KDBizException(response.getString("errorMsg"));
        }
    }
}
