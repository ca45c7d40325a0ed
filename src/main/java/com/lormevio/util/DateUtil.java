/*
 * Date helpers around SimpleDateFormat that return null, an empty string or zero on failure
 * instead of throwing.
 */
package com.lormevio.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class DateUtil {
    private DateUtil() {
    }

    public static Date parse(String date, String format) {
        try {
            return new SimpleDateFormat(format).parse(date);
        } catch (ParseException | RuntimeException e) {
            return null;
        }
    }

    public static String format(Date date, String format) {
        return date == null ? "" : new SimpleDateFormat(format).format(date);
    }

    public static String getCurrentTime(String format) {
        return format(new Date(), format);
    }

    /**
     * to 减 from 的毫秒数，解析失败时为 0
     */
    public static long getTimeDifference(String format, String from, String to) {
        Date a = parse(from, format);
        Date b = parse(to, format);
        // The result is negative when to is earlier than from; e.g. with format HH:mm, from 08:00
        // to 09:30 gives 5400000.
        return a == null || b == null ? 0 : b.getTime() - a.getTime();
    }
}
