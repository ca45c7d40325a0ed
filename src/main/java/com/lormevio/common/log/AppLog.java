/*
 * Logs debug lines under a fixed tag only while LormevioFund.DEBUG is true; String.valueOf prints
 * a null message as the text null.
 */
package com.lormevio.common.log;

import android.util.Log;

import com.lormevio.funds.LormevioFund;

public final class AppLog {
    private static final String TAG = "LormevioFund";

    private AppLog() {
    }

    public static void log(String msg) {
        if (LormevioFund.DEBUG) {
            Log.d(TAG, String.valueOf(msg));
        }
    }
}
