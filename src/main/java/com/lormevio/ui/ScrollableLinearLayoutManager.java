/*
 * A LinearLayoutManager that keeps the superclass's default vertical, non-reversed layout and
 * exposes only the context constructor.
 */
package com.lormevio.ui;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * 纵向列表的布局管理
 */
public class ScrollableLinearLayoutManager extends LinearLayoutManager {

    public ScrollableLinearLayoutManager(Context context) {
        super(context);
    }
}
