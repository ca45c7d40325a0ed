/*
 * Reads display facts, the app's version name and FileProvider authority from the application
 * context, and compares dotted version strings. Most members are static; the one instance method,
 * getVersionName, is reached through the single INSTANCE.
 */
package com.lormevio.util;

import android.content.pm.PackageManager;
import android.util.DisplayMetrics;

import com.lormevio.funds.LormevioFund;

public final class ScreenUtils {
    private static final ScreenUtils INSTANCE = new ScreenUtils();

    private ScreenUtils() {
    }

    public static ScreenUtils getInstance() {
        return INSTANCE;
    }

    private static int densityDpi() {
        return LormevioFund.getAppContext().getResources().getDisplayMetrics().densityDpi;
    }

    public static int getScreenWidth() {
        return LormevioFund.getAppContext().getResources().getDisplayMetrics().widthPixels;
    }

    public static boolean isMdpi() {
        // DENSITY_MEDIUM is 160 dpi, so low-density screens also count as mdpi here.
        return densityDpi() <= DisplayMetrics.DENSITY_MEDIUM;
    }

    public static boolean isHdpi() {
        int dpi = densityDpi();
        return dpi > DisplayMetrics.DENSITY_MEDIUM && dpi <= DisplayMetrics.DENSITY_HIGH;
    }

    public static boolean isXhdpi() {
        int dpi = densityDpi();
        // The ranges do not overlap: up to 160 is mdpi, 161 to 240 hdpi, 241 to 320 xhdpi; above
        // 320 all three checks return false.
        return dpi > DisplayMetrics.DENSITY_HIGH && dpi <= DisplayMetrics.DENSITY_XHIGH;
    }

    /**
     * 本应用 FileProvider 的 authority
     */
    public static String getAuthority() {
        return LormevioFund.getAppContext().getPackageName() + ".fileprovider";
    }

    public String getVersionName() {
        try {
            return LormevioFund.getAppContext().getPackageManager()
                    .getPackageInfo(LormevioFund.getAppContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * other 是否比 current 新，按点分的数字逐段比较
     */
    public static boolean isNewerVersion(String current, String other) {
        if (StringUtils.isEmpty(other)) {
            return false;
        }
        String[] a = StringUtils.isEmpty(current) ? new String[0] : current.split("\\.");
        String[] b = other.split("\\.");
        // Segments are compared as numbers and a missing segment counts as 0: current "1.2" and
        // other "1.10" compare 2 against 10 and return true, while "1.2" against "1.2.0" runs out
        // equal and returns false. An empty current is treated as all zeros, so any other with a
        // non-zero segment is newer.
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? parse(a[i]) : 0;
            int y = i < b.length ? parse(b[i]) : 0;
            if (x != y) {
                return y > x;
            }
        }
        return false;
    }

    private static int parse(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            // A segment that is not a plain number, e.g. "3-beta", compares as 0.
            return 0;
        }
    }
}
