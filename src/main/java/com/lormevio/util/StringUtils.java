/*
 * Null-safe string checks plus builders for styled text. The span helpers find the first
 * occurrence of each part in the text and lay a foreground-colour span over that range, with
 * buildSpannable and buildStyledText adding an absolute-size span too; a part that is not found is
 * left unstyled.
 */
package com.lormevio.util;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNumeric(String s) {
        // Null and "" are not numeric; otherwise every char must pass Character.isDigit, which
        // accepts non-ASCII digits and rejects signs and dots.
        if (isEmpty(s)) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean allNotEmpty(String... values) {
        return !isAnyEmpty(values);
    }

    /**
     * With no arguments the loop finds nothing, so isAnyEmpty returns false and allNotEmpty
     * returns true.
     */
    public static boolean isAnyEmpty(String... values) {
        for (String v : values) {
            if (isEmpty(v)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 统计事件名后缀：去掉空白与标点，只留文字和数字
     */
    public static String toStatKey(String title) {
        // Anything that is not a Unicode letter or number is removed, e.g. "月度 账单!" becomes
        // "月度账单"; null becomes "".
        return title == null ? "" : title.replaceAll("[^\\p{L}\\p{N}]", "");
    }

    /**
     * whole 中的 part 用 colorRes 的颜色，其余文字用 otherColor
     */
    public static CharSequence buildColoredText(Context context, String whole, String part, int colorRes, int otherColor) {
        SpannableString text = new SpannableString(whole);
        // The whole text gets otherColor first and part's span is set on top of it; only the first
        // occurrence of part is coloured.
        text.setSpan(new ForegroundColorSpan(otherColor), 0, whole.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        int start = whole.indexOf(part);
        if (start >= 0) {
            text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, colorRes)), start,
                    start + part.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return text;
    }

    /**
     * text 中的各段 parts[i] 用 colorRes[i] 的颜色、dimenRes[i] 的字号
     */
    public static SpannableStringBuilder buildSpannable(Context context, String text, String[] parts, int[] colorRes,
                                                        int[] dimenRes) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        for (int i = 0; i < parts.length; i++) {
            // colorRes and dimenRes need an entry for every index of parts; each part is styled on
            // its own at its first occurrence, so overlapping parts both get their spans.
            style(context, builder, parts[i], ContextCompat.getColor(context, colorRes[i]), dimenRes[i]);
        }
        return builder;
    }

    public static CharSequence buildSpannable(Context context, String text, String part, int colorRes, int dimenRes) {
        return buildSpannable(context, text, new String[]{part}, new int[]{colorRes}, new int[]{dimenRes});
    }

    /**
     * 与 buildSpannable 相同，颜色直接给出颜色值
     */
    public static CharSequence buildStyledText(Context context, String text, String part, int color, int dimenRes) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        style(context, builder, part, color, dimenRes);
        return builder;
    }

    private static void style(Context context, SpannableStringBuilder builder, String part, int color, int dimenRes) {
        // Spans never change the text, so searching the builder's string still gives the original
        // positions after earlier parts were styled.
        int start = builder.toString().indexOf(part);
        if (start < 0) {
            return;
        }
        int end = start + part.length();
        builder.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // getDimensionPixelSize turns the dimension resource into whole pixels, which is the unit
        // AbsoluteSizeSpan takes by default.
        builder.setSpan(new AbsoluteSizeSpan(context.getResources().getDimensionPixelSize(dimenRes)), start, end,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
