/*
 * Validates 15- or 18-digit ID numbers using a weighted mod-11 check character, birth-date digits
 * at fixed positions, and phone, mobile, email and postcode formats. isValidIdCard widens a
 * 15-digit number to 18 digits with upgradeTo18Digits, then compares the last character against
 * computeCheckCode. The last two methods read and clear the phone stored through AppUtils.
 */
package com.lormevio.util;

import android.text.TextUtils;

import java.util.regex.Pattern;

public class Validator {
    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2, 1};
    private static final int[] CHECK_CODES = {1, 0, 88, 9, 8, 7, 6, 5, 4, 3, 2};

    public static boolean isValidIdCard(String id) {
        boolean valid = false;
        // A 15-digit number must be all digits and is widened to 18 first. Then the first 17
        // characters must be numeric, and the 18th must match the computed code ignoring case, so
        // a trailing "x" matches "X".
        if (!StringUtils.isEmpty(id) && (id.length() == 15 || id.length() == 18)) {
            if (id.length() == 15) {
                if (!Pattern.compile("[0-9]{1,}").matcher(id).matches()) {
                    return valid;
                }
                id = upgradeTo18Digits(id);
            }
            if (StringUtils.isNumeric(id.substring(0, 17))) {
                valid = id.substring(17, 18).equalsIgnoreCase(computeCheckCode(id));
            }
            return valid;
        }
        return false;
    }
    public static boolean isValidBirthDate(String id){
        boolean valid = true;
        String check = "[0-9]{15}|[0-9]{17}[0-9X]";
        // Input that does not match the pattern returns false, and null throws. Fifteen-digit
        // numbers keep a two-digit year at 6–8, while 18-digit ones read the year at 6–10, the
        // month at 10–12 and the day at 12–14.
        boolean matches = id.matches(check);
        if(matches){
            int year;
            int month;
            int day;
            if(id.length() == 15){
                year = Integer.parseInt(id.substring(6, 8));
                month = Integer.parseInt(id.substring(8, 10));
                day = Integer.parseInt(id.substring(10, 12));
            }else{
                year = Integer.parseInt(id.substring(6, 10));
                month = Integer.parseInt(id.substring(10, 12));
                day = Integer.parseInt(id.substring(12, 14));
            }
            switch(month){
                case 1:
                case 3:
                case 5:
                case 7:
                case 8:
                case 10:
                case 12:
                    if(day < 1 || day > 31){
                        valid = false;
                    }
                    break;
                case 4:
                case 6:
                case 9:
                case 11:
                    if(day < 1 || day > 30){
                        valid = false;
                    }
                    break;
                case 2:
                    if(day < 1){
                        valid = false;
                    }
                    // Any year divisible by 4 allows February 29, e.g. 2001 rejects day 29; a
                    // two-digit year such as 00 passes this test too.
                    if(year%4 == 0){
                        if(day > 29){
                            valid = false;
                        }
                    }else{
                        if(day > 28){
                            valid = false;
                        }
                    }
                    break;
                default:
                    valid = false;
                    break;
            }
        }else{
            valid = matches;
        }
        return valid;
    }

    /**
     * Only the first 17 digits count: each is multiplied by WEIGHTS[i], the products are summed,
     * and sum % 11 indexes CHECK_CODES. Index 2 yields "X" instead, and any other length leaves
     * index 0.
     */
    private static String computeCheckCode(String id) {
        int index = 0;
        if (id.length() == 18) {
            id = id.substring(0, 17);
        }

        if (id.length() == 17) {
            int[] values = new int[17];

            for (int i = 0; i < 17; ++i) {
                values[i] = Integer.parseInt(id.substring(i, i + 1));
            }

            int sum = 0;

            for (int i = 0; i < 17; ++i) {
                sum += WEIGHTS[i] * values[i];
            }

            index = sum % 11;
        }

        return index == 2 ? "X" : String.valueOf(CHECK_CODES[index]);
    }

    private static String upgradeTo18Digits(String id) {
        // Inserts "19" after the first six digits to form a four-digit year, then appends the
        // computed check character.
        String real = id.substring(0, 6) + "19" + id.substring(6, 15);
        real = real + computeCheckCode(real);
        return real;
    }

    public static boolean isValidPhone(String phone) {
        // Null and "" are rejected before the regex is tried; the three methods below do the same.
        return !TextUtils.isEmpty(phone) && RegexPatterns.PHONE.matcher(phone).matches();
    }

    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && RegexPatterns.EMAIL.matcher(email).matches();
    }

    public static boolean isValidPostcode(String postcode) {
        return !TextUtils.isEmpty(postcode) && RegexPatterns.POSTCODE.matcher(postcode).matches();
    }

    public static boolean isValidMobile(String mobile) {
        return !TextUtils.isEmpty(mobile) && RegexPatterns.MOBILE.matcher(mobile).matches();
    }

    public static void clearLocalPhone() {
        // Stores "" instead of removing the key, so getLocalPhone returns "" either way.
        AppUtils.setLocalValue("LOCAL_USER_PHONE_KEY", "");
    }

    public static String getLocalPhone() {
        return AppUtils.getLocalValue("LOCAL_USER_PHONE_KEY");
    }
}
