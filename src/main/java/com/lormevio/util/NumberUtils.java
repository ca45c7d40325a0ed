/*
 * Parses numbers from strings after trimming, returning the caller's default instead of throwing.
 */
package com.lormevio.util;

public final class NumberUtils {
    private NumberUtils() {
    }

    public static int parseInt(String s) {
        return parseIntOrDefault(s, 0);
    }

    public static int parseIntOrDefault(String s, int def) {
        try {
            // RuntimeException covers both NumberFormatException and the NullPointerException from
            // a null s, so " 42 " gives 42 while null or "4a" gives def.
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    public static float parseFloat(String s, float def) {
        try {
            return Float.parseFloat(s.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }
}
