/*
 * Reads and writes simple values in the private SharedPreferences file "UserInfo" of the
 * application instance, while getPrefs can also open any other named file.
 */
package com.lormevio.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.lormevio.funds.LormevioFund;

/**
 * SharedPreferences 工具，无名的读写都落在 "UserInfo" 中，与 AppUtils.getUserPrefs() 同一文件
 */
public final class PrefUtils {
    private static final String DEFAULT_PREFS = "UserInfo";

    private PrefUtils() {
    }

    public static SharedPreferences getPrefs(String name) {
        return LormevioFund.getInstance().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static int getInt(String key, int defValue) {
        return getPrefs(DEFAULT_PREFS).getInt(key, defValue);
    }

    public static void putInt(String key, int value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // following get already sees the new value.
        getPrefs(DEFAULT_PREFS).edit().putInt(key, value).apply();
    }

    public static boolean getBoolean(String key) {
        return getPrefs(DEFAULT_PREFS).getBoolean(key, false);
    }

    public static void putBoolean(String key, boolean value) {
        getPrefs(DEFAULT_PREFS).edit().putBoolean(key, value).apply();
    }
}
