/*
 * Calls the invoice service over HTTP POST with JSON bodies and 30-second connect and read
 * timeouts. call builds the URL from the configured base, adds the access token, and wraps the
 * {errcode, description, data} reply in AllEleResponseDTO. It turns request or parse errors into a
 * failed response instead of throwing. getAppJson posts to a full URL and returns the raw JSON.
 */
package kd.imc.bdm.common.service;

import java.io.IOException;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.util.HttpUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;

/**
 * @Description 发票服务(电子税局账号、登录)接口调用
 */
public class AwsFpyService {

    private static final Log LOGGER = LogFactory.getLog(AwsFpyService.class);

    private static final int TIMEOUT = 30000;

    public static AwsFpyService newInstance() {
        return new AwsFpyService();
    }

    public String getBaseUrl() {
        // The base URL is read from configuration on every call, so a config change takes effect
        // without a restart.
        return ImcConfigUtil.getValue("bdm_aws_service", "url");
    }

    /**
     * post请求，返回{errcode, description, data}
     */
    public JSONObject getAppJson(String url, Map<String, Object> params) throws IOException {
        // Unlike call, this adds no access token, does not catch IOException, and returns the
        // reply unconverted.
        return JSON.parseObject(HttpUtil.doPostJson(url, null, null, JSON.toJSONString(params), TIMEOUT, TIMEOUT));
    }

    /**
     * 调用发票服务接口，data转为dataType；请求失败时返回失败及原因
     */
    public <T> AllEleResponseDTO<T> call(String path, String accessToken, Object body, Class<T> dataType) {
        try {
            JSONObject json = JSON.parseObject(HttpUtil.doPostJson(getBaseUrl() + path + "?access_token=" + accessToken,
                null, null, JSON.toJSONString(body), TIMEOUT, TIMEOUT));
            // Success only when errcode equals "0000"; a missing errcode counts as failure.
            boolean success = ErrorType.SUCCESS.getCode().equals(json.getString("errcode"));
            Object data = json.get("data");
            // null data stays null, data already of the requested type (for example a JSONArray
            // when JSONArray is asked for) is cast directly, and any other JSON is converted to
            // dataType.
            return new AllEleResponseDTO<>(success, json.getString("description"),
                data == null || dataType.isInstance(data) ? dataType.cast(data) : JSON.toJavaObject((JSON)data, dataType));
        } catch (IOException | RuntimeException e) {
            LOGGER.error("aws service " + path, e);
            return new AllEleResponseDTO<>(false, e.getMessage(), null);
        }
    }
}
