/*
 * Date helpers for formatting with a pattern and for differences in whole days.
 */
package kd.imc.bdm.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * @Description 日期工具类
 */
public class DateUtils {

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    public static String format(Date date, String pattern) {
        // A null date gives null. A new SimpleDateFormat is made on each call, so the
        // non-thread-safe formatter is never shared.
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /**
     * 两个日期相差的天数(b - a)，a在b之后时为负数
     */
    public static long timeDifference(Date a, Date b) {
        // Integer division truncates toward zero: if b is 47 hours after a the result is 1, and if
        // b is 47 hours before a it is -1.
        return (b.getTime() - a.getTime()) / DAY_MILLIS;
    }
}
