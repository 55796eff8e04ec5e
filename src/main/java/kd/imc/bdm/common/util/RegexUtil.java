/*
 * Validates email addresses and 11-digit mobile numbers with regular expressions.
 */
package kd.imc.bdm.common.util;

import java.util.regex.Pattern;

/**
 * @Description 正则校验工具类
 */
public class RegexUtil {

    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

    /**
     * Matches eleven digits that start with 1 and whose second digit is 3 to 9.
     */
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

    public static boolean isEmail(String text) {
        // Input is trimmed before matching, and null gives false.
        return text != null && EMAIL.matcher(text.trim()).matches();
    }

    public static boolean isMobile(String text) {
        return text != null && MOBILE.matcher(text.trim()).matches();
    }
}
