package com.lormevio.util;

public final class StringUtils {
    private StringUtils() {
    }

    /**
     * 统计事件名后缀：去掉空白与标点，只留文字和数字
     */
    public static String toStatKey(String title) {
        return title == null ? "" : title.replaceAll("[^\\p{L}\\p{N}]", "");
    }
}
