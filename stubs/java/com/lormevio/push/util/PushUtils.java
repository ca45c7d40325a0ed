/*
 * Stand-in for the push wrapper's PushUtils: the vendor push client ids (Getui, Xiaomi,
 * Huawei). No vendor service runs here, so each id is empty, as on a device without them.
 */
package com.lormevio.push.util;

import android.content.Context;

public final class PushUtils {
    private PushUtils() {
    }

    public static String getGetuiId(Context context) {
        return "";
    }

    public static String getXiaomiId(Context context) {
        return "";
    }

    public static String getHuaweiId(Context context) {
        return "";
    }
}
