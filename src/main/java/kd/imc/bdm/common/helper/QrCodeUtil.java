/*
 * Encodes a query URL as a 300-by-300 QR code PNG and returns it as Base64 text without a data-URI
 * prefix, so callers must add "data:image/png;base64," before using it as an image source.
 */
package kd.imc.bdm.common.helper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.EnumMap;
import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * @Description 二维码生成
 */
public class QrCodeUtil {

    private static final int SIZE = 300;

    /**
     * 生成开票二维码，返回不带前缀的base64 png
     *
     * @param baseUrl 移动云地址
     * @param type 二维码类型
     * @param orgId 组织id
     */
    public static String generateCodeAsBase64Str(String baseUrl, String type, String orgId)
        throws WriterException, IOException {
        // type and orgId are appended as query parameters exactly as given.
        String content = baseUrl + "?type=" + type + "&orgId=" + orgId;
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        // UTF-8 lets non-ASCII characters in the URL be encoded; a margin of 1 module keeps the
        // quiet zone narrow.
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, 1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MatrixToImageWriter.writeToStream(new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, SIZE, SIZE, hints),
            "png", out);
        // Standard Base64 of the PNG bytes; an IOException from the image writer is passed to the
        // caller.
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }
}
