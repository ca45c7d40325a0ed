/*
 * Holds precompiled patterns for phone numbers, e-mail addresses and postcodes for use within this
 * package.
 */
package com.lormevio.util;

import java.util.regex.Pattern;

final class RegexPatterns {
    /**
     * 中国大陆手机号：1 开头的 11 位数字
     */
    static final Pattern PHONE = Pattern.compile("1[3-9][0-9]{9}");
    /**
     * The very same Pattern object as PHONE.
     */
    static final Pattern MOBILE = PHONE;
    static final Pattern EMAIL = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");
    static final Pattern POSTCODE = Pattern.compile("[1-9][0-9]{5}");

    private RegexPatterns() {
    }
}
