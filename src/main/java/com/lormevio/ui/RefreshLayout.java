/*
 * A SwipeRefreshLayout that also drives paging. It keeps the last RecordCount passed to
 * finishRefresh or finishLoadMore, and a scroll listener on any AbsListView child asks for the
 * next page when the last row is visible, more pages exist and no refresh or page load is running.
 * loadingMore blocks repeat requests until a finish call clears it. An optional
 * ChildScrollListener replaces the built-in scroll-up check, and a background drawable marks the
 * empty and error states.
 */
package com.lormevio.ui;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;

import com.lormevio.data.RecordCount;
import com.lormevio.fundnj.R;
import com.lormevio.ui.loadMore.LoadMoreListener;

/**
 * 下拉刷新：startRefresh 显示刷新并回调监听，finishRefresh 结束
 */
public class RefreshLayout extends SwipeRefreshLayout {

    /**
     * 内容能否继续上滑（ViewPager 中的列表等，SwipeRefreshLayout 自己判断不到时提供）
     */
    public interface ChildScrollListener {
        boolean canChildScrollUp();
    }

    /**
     * Kept here so startRefresh can call the same listener that a user swipe triggers.
     */
    private OnRefreshListener listener;
    private ChildScrollListener childScrollListener;
    private LoadMoreListener loadMoreListener;
    private RecordCount page;
    private boolean loadingMore;

    public RefreshLayout(Context context) {
        super(context);
    }

    public RefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
        // The listener is also passed to super, so a user swipe still reaches it.
        super.setOnRefreshListener(listener);
    }

    public void setChildScrollListener(ChildScrollListener listener) {
        childScrollListener = listener;
    }

    @Override
    public boolean canChildScrollUp() {
        return childScrollListener != null ? childScrollListener.canChildScrollUp() : super.canChildScrollUp();
    }

    /**
     * setRefreshing(true) only shows the spinner and does not call onRefresh, which is why the
     * listener is called directly here.
     */
    public void startRefresh() {
        setRefreshing(true);
        if (listener != null) {
            listener.onRefresh();
        }
    }

    /**
     * 结束刷新；page 为最新的分页信息（可为 null）
     */
    public void finishRefresh(RecordCount page) {
        setRefreshing(false);
        loadingMore = false;
        // A null page keeps the previous paging info, so a failed refresh does not stop paging.
        if (page != null) {
            this.page = page;
        }
    }

    /**
     * 列表滑到底且还有下一页时回调 listener
     */
    public void setLoadMoreHandler(LoadMoreListener listener) {
        loadMoreListener = listener;
    }

    public void finishLoadMore(RecordCount page) {
        finishRefresh(page);
    }

    public void finishLoadMore(int code, RecordCount page) {
        finishRefresh(page);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        // Only AbsListView children get this listener, and setting it replaces any scroll listener
        // already on that list.
        if (child instanceof AbsListView) {
            ((AbsListView) child).setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int first, int visible, int total) {
                    // For example, a first visible row of 10 with 5 rows visible out of 15 gives
                    // 15 >= 15, so it triggers. The check total > 0 keeps an empty list from
                    // asking for a page.
                    if (loadMoreListener != null && !loadingMore && !isRefreshing() && page != null
                            && page.hasMore() && total > 0 && first + visible >= total) {
                        // Set before the callback so that scroll events during the load do not
                        // request the same page again.
                        loadingMore = true;
                        loadMoreListener.onLoadMore(page);
                    }
                }
            });
        }
    }

    public boolean isLoading() {
        return isRefreshing();
    }

    public void showLoading() {
        setNoDataDrawableVisible(false);
        setRefreshing(true);
    }

    /**
     * 加载失败：停止刷新并显示空白提示图
     */
    public void showError() {
        setRefreshing(false);
        setNoDataDrawableVisible(true);
    }

    /**
     * 无数据时在背景显示空白提示图
     */
    public void setNoDataDrawableVisible(boolean visible) {
        // A resource id of 0 clears the background.
        setBackgroundResource(visible ? R.drawable.list_nodata : 0);
    }
}
