/*
 * Checks text against the GBK charset: its byte length, and whether every character can be
 * encoded. On failure it raises a localized business exception that names the field.
 */
package kd.imc.bdm.common.util;

import java.nio.charset.Charset;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * @Description GBK编码工具类
 */
public class GBKUtils {

    private static final Charset GBK = Charset.forName("GBK");

    /**
     * GBK字节长度，一个汉字占两个字节
     */
    public static int getGBKLength(String s) {
        // Null counts as 0. For example, "a中" is 3 bytes: one for the ASCII letter and two for the
        // Chinese character.
        return s == null ? 0 : s.getBytes(GBK).length;
    }

    /**
     * 校验内容都能用GBK编码
     */
    public static void checkChinese(String value, String fieldLabel) {
        // A fresh encoder is made on each call because a CharsetEncoder keeps state between uses.
        // A null value passes.
        if (value != null && !GBK.newEncoder().canEncode(value)) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s包含不支持的字符", "GBKUtils_0",
                "imc-bdm-common"), fieldLabel));
        }
    }

    public static void checkLength(String value, String fieldLabel, int maxGbkLength) {
        // Null has length 0, so it always passes.
        if (getGBKLength(value) > maxGbkLength) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s长度不能大于%d个字节,一个汉字占两个字节",
                "GBKUtils_1", "imc-bdm-common"), fieldLabel, maxGbkLength));
        }
    }
}
