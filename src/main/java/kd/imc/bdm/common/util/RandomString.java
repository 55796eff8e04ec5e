/*
 * Generates random codes from digits, uppercase letters or both, using one shared SecureRandom.
 */
package kd.imc.bdm.common.util;

import java.security.SecureRandom;

/**
 * @Description 随机字符串，用于生成编码
 */
public class RandomString {

    private static final String DIGITS = "0123456789";
    private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * @param digits 是否包含数字
     * @param letters 是否包含字母
     */
    public static String nextString(int length, boolean digits, boolean letters) {
        String chars = (digits ? DIGITS : "") + (letters ? LETTERS : "");
        // If neither set is asked for, digits are used, so characters are never drawn from an
        // empty set.
        if (chars.isEmpty()) {
            chars = DIGITS;
        }
        StringBuilder sb = new StringBuilder(length);
        // Each position is drawn independently and uniformly. With both sets, each of the 6
        // positions of a length-6 code picks from 36 characters. A length of 0 gives an empty
        // string.
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return sb.toString();
    }
}
