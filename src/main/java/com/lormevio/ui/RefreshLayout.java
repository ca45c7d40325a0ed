package com.lormevio.ui;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * 下拉刷新：startRefresh 显示刷新并回调监听，finishRefresh 结束
 */
public class RefreshLayout extends SwipeRefreshLayout {
    private OnRefreshListener listener;

    public RefreshLayout(Context context) {
        super(context);
    }

    public RefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
        super.setOnRefreshListener(listener);
    }

    public void startRefresh() {
        setRefreshing(true);
        if (listener != null) {
            listener.onRefresh();
        }
    }

    public void finishRefresh(String message) {
        setRefreshing(false);
    }
}
