/*
 * Keeps a reference to the given activity and has no other behavior.
 */
package com.lormevio.ui;

import android.app.Activity;

/**
 * 页面的加载提示（持有所在页面）
 */
public class ProgressHelper {
    private final Activity activity;

    public ProgressHelper(Activity activity) {
        this.activity = activity;
    }
}
