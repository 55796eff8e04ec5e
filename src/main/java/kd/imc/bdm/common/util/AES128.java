/*
 * Decrypts Base64 ciphertext with AES in ECB mode and PKCS5 padding and returns the result as
 * UTF-8 text. The key's UTF-8 bytes are used directly, so they must be 16, 24 or 32 bytes long, or
 * an InvalidKeyException reaches the caller. Malformed Base64 throws IllegalArgumentException,
 * which is not a GeneralSecurityException.
 */
package kd.imc.bdm.common.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * @Description AES128加解密(ECB/PKCS5Padding)，密文为base64
 */
public class AES128 {

    public static String ECBDecrypt(String cipherText, String key) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        return new String(cipher.doFinal(Base64.getDecoder().decode(cipherText)), StandardCharsets.UTF_8);
    }
}
