/*
 * Converts text to BigDecimal, treating null or blank as zero, and checks whether text parses as a
 * number.
 */
package kd.imc.bdm.common.util;

import java.math.BigDecimal;

/**
 * @Description 数值工具类
 */
public class BigDecimalUtil {

    public static BigDecimal transDecimal(String text) {
        // Null or whitespace-only text gives ZERO; any other text must parse as BigDecimal or
        // NumberFormatException is thrown.
        return text == null || text.trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
    }

    public static boolean isNumber(String text) {
        if (text == null || text.trim().isEmpty()) {
            return false;
        }
        try {
            // Anything BigDecimal accepts after trimming counts as a number, for example "-0.5" or
            // "1e3".
            new BigDecimal(text.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
