/*
 * Sends JSON by POST through HttpURLConnection and wraps calls to configured services. doPostJson
 * builds the URL with encoded query parameters, writes the UTF-8 body, and returns the response
 * text; for status 400 and above it throws IOException. postForResponse puts the url configured
 * under a config type in front of the path and parses the reply into MsgResponse. Any failure
 * becomes a response carrying the FAIL code.
 */
package kd.imc.bdm.common.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;

/**
 * @Description http请求工具类
 */
public class HttpUtil {

    private static final Log LOGGER = LogFactory.getLog(HttpUtil.class);

    /**
     * post json，返回响应内容
     *
     * @param headers 请求头，可为空
     * @param params url参数，可为空
     */
    public static String doPostJson(String url, Map<String, String> headers, Map<String, Object> params,
        String jsonBody, int connectTimeout, int readTimeout) throws IOException {
        StringBuilder fullUrl = new StringBuilder(url);
        // 无路径的地址按"/"请求：直连时即如此，经代理时也一致
        if (new URL(url).getPath().isEmpty()) {
            fullUrl.append('/');
        }
        if (params != null) {
            for (Map.Entry<String, Object> param : params.entrySet()) {
                fullUrl.append(fullUrl.indexOf("?") < 0 ? '?' : '&').append(URLEncoder.encode(param.getKey(), "UTF-8"))
                    .append('=').append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
            }
        }
        HttpURLConnection conn = (HttpURLConnection)new URL(fullUrl.toString()).openConnection();
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        if (headers != null) {
            // Caller headers are set after the default, so a Content-Type entry from the caller
            // replaces it.
            headers.forEach(conn::setRequestProperty);
        }
        try (OutputStream out = conn.getOutputStream()) {
            // A null body still opens and closes the output stream, which sends an empty POST
            // body.
            out.write(jsonBody == null ? new byte[0] : jsonBody.getBytes(StandardCharsets.UTF_8));
        }
        int status = conn.getResponseCode();
        // Error statuses are read from the error stream. That stream may be null, so the read loop
        // checks for it.
        try (InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; in != null && (n = in.read(buf)) > 0;) {
                body.write(buf, 0, n);
            }
            String text = new String(body.toByteArray(), StandardCharsets.UTF_8);
            if (status >= 400) {
                // The error body is kept in the exception message, so callers and logs see the
                // server's reply.
                throw new IOException("http " + status + ": " + text);
            }
            return text;
        } finally {
            // disconnect runs whether reading succeeded or threw.
            conn.disconnect();
        }
    }

    /**
     * post json到配置(configType, url)的服务地址，返回接口返回；请求失败时返回失败码和错误信息
     */
    public static MsgResponse postForResponse(String configType, String path, JSONObject body, int timeout) {
        String url = ImcConfigUtil.getValue(configType, "url") + path;
        try {
            // Connect and read share the single timeout value, in milliseconds.
            return JSON.parseObject(doPostJson(url, null, null, body.toJSONString(), timeout, timeout),
                MsgResponse.class);
        } catch (IOException | RuntimeException e) {
            LOGGER.error("post " + url, e);
            MsgResponse response = new MsgResponse();
            response.setErrorCode(ErrorType.FAIL.getCode());
            response.setErrorMsg(e.getMessage());
            return response;
        }
    }
}
