/*
 * Computes an uppercase hex MD5 signature over the request parameters wrapped in the secret, so
 * the same parameters and secret always give the same 32-character string.
 */
package kd.imc.bdm.common.util.declarationbill;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

/**
 * @Description 报关开放接口签名工具类
 */
public class SignUtil {

    /**
     * 签名：参数按名称升序，拼接为 secret + 名称1值1名称2值2... + secret，取MD5（大写十六进制）
     *
     * @param formData 参与签名的参数（不含sign），值为null的参数不参与
     * @param secret 开发者密钥
     */
    public static String createSign(Map<String, String> formData, String secret) {
        StringBuilder text = new StringBuilder(secret);
        // Copying into a TreeMap orders the keys by natural string order: {b=2, a=1, sign=x} with
        // secret s hashes "sa1b2s", and a null key throws.
        for (Map.Entry<String, String> param : new TreeMap<>(formData).entrySet()) {
            if (param.getValue() != null && !"sign".equals(param.getKey())) {
                text.append(param.getKey()).append(param.getValue());
            }
        }
        text.append(secret);
        try {
            StringBuilder sign = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8))) {
                // Each byte becomes two digits, which keeps leading zeros: byte 0x0A gives "0A".
                sign.append(String.format("%02X", b));
            }
            return sign.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
