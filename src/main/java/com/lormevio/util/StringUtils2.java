package com.lormevio.util;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

public final class StringUtils2 {
    private StringUtils2() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNumeric(String s) {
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

    public static boolean isAnyEmpty(String... values) {
        for (String v : values) {
            if (isEmpty(v)) {
                return true;
            }
        }
        return false;
    }

    /**
     * whole 中的 part 用 colorRes 的颜色，其余文字用 otherColor
     */
    public static CharSequence buildColoredText(Context context, String whole, String part, int colorRes, int otherColor) {
        SpannableString text = new SpannableString(whole);
        text.setSpan(new ForegroundColorSpan(otherColor), 0, whole.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        int start = whole.indexOf(part);
        if (start >= 0) {
            text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, colorRes)), start,
                    start + part.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return text;
    }
}
