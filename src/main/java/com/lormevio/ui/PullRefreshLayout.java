/*
 * A SwipeRefreshLayout base for the home screen, with two nested views. PullZoomRefreshLayout
 * watches touches before they are dispatched and, while the finger moves down, enlarges the top
 * area through a ScrollListener, restoring it on release. PullStretchLayout is a ScrollView that,
 * once scrolled to the bottom, grows the bottom container through a PullRefreshListener as the
 * finger moves up; if the container is at its maximum height on release, it fires its refresh
 * listener. Both read their base height from the client at the start of a gesture.
 */
package com.lormevio.ui;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;

/**
 * 首页下拉刷新：下拉时放大顶部背景（PullZoomRefreshLayout），上拉到底时拉伸底部"房子"并打开更多资讯（PullStretchLayout）
 */
public class PullRefreshLayout extends SwipeRefreshLayout {

    public PullRefreshLayout(Context context) {
        super(context);
    }

    public PullRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void stopRefresh(String message) {
        setRefreshing(false);
    }

    /**
     * 顶部可缩放区域（余额卡片或 Banner）
     */
    public interface ScrollListener {
        int getTopBgHeight();

        int getTopBgWidth();

        void setTopHeight(int height);

        /**
         * 顶部区域的高度
         */
        int getStatusBarHeight();

        void setTopWidth(int width);

        void setTopMargins(int left, int top, int right, int bottom);

        boolean isLoaded();

        void setLoaded(boolean state);

        void setScrimAlpha(float alpha);
    }

    /**
     * 底部可拉伸的资讯区域
     */
    public interface PullRefreshListener {
        int getContainerMaxHeight();

        int getContainerHeight();

        void setContainerHeight(int height);

        void setHouseContentHeight(int height);

        void setHouseDesc(String desc);

        FrameLayout.LayoutParams getHouseEyeParams();

        FrameLayout.LayoutParams getHouseMouseParams();
    }

    /**
     * Enlarges the top area during a downward drag, then restores its measured height when the
     * finger lifts or the gesture is cancelled.
     */
    public static class PullZoomRefreshLayout extends PullRefreshLayout {
        private ScrollListener client;
        /**
         * Only controls growth; the height is still restored on release when this is false.
         */
        private boolean zoomEnabled = true;
        /**
         * A value of -1 or less means no height has been measured yet; it is captured on the first
         * touch-down after a client is set.
         */
        private int baseHeight = -1;
        private float downY;

        public PullZoomRefreshLayout(Context context) {
            super(context);
        }

        public PullZoomRefreshLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public void setPullZoomEnabled(boolean enabled) {
            zoomEnabled = enabled;
        }

        public void setPullZoomContentClient(ScrollListener client) {
            this.client = client;
            // Clearing the base height makes the new client's height get measured on the next
            // touch-down.
            baseHeight = -1;
        }

        /**
         * 恢复顶部区域的原始高度
         */
        public void resetPullState() {
            // Before any measurement there is no original height to restore, so nothing is done.
            if (client != null && baseHeight > 0) {
                client.setTopHeight(baseHeight);
            }
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downY = ev.getY();
                    // Measured only once per client, so a top area that is still enlarged is not
                    // taken as the new base.
                    if (client != null && baseHeight <= 0) {
                        baseHeight = client.getTopBgHeight();
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    float dy = ev.getY() - downY;
                    if (zoomEnabled && client != null && baseHeight > 0 && dy > 0) {
                        // Growth is one third of the drag, capped at half the base height. For
                        // example, with a base of 300, a drag of 120 gives 340, and a drag of 600
                        // gives 200, capped to 150, so 450.
                        client.setTopHeight(baseHeight + (int) Math.min(dy / 3, baseHeight / 2f));
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    resetPullState();
                    break;
                default:
                    break;
            }
            // The event always goes on to SwipeRefreshLayout, so its own pull-to-refresh still
            // runs during the zoom.
            return super.dispatchTouchEvent(ev);
        }
    }

    /**
     * A ScrollView that forwards scroll changes to a listener and turns an upward pull past the
     * bottom into a stretch of the bottom container.
     */
    public static class PullStretchLayout extends ScrollView {
        public interface ScrollViewListener {
            void onScrollChanged(View scrollView, int xScroll, int yScroll, int xScrollOld, int yScrollOld);
        }

        private ScrollViewListener scrollViewListener;
        private OnRefreshListener refreshListener;
        private PullRefreshListener client;
        /**
         * A value of -1 means no stretch is in progress; a value of 0 or more is the container
         * height captured when the stretch began.
         */
        private int baseHeight = -1;
        /**
         * The previous touch position, so each move is measured from the last event and not from
         * the touch-down.
         */
        private float lastY;

        public PullStretchLayout(Context context) {
            super(context);
        }

        public PullStretchLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public void setScrollViewListener(ScrollViewListener listener) {
            scrollViewListener = listener;
        }

        public void setOnRefreshListener(OnRefreshListener listener) {
            refreshListener = listener;
        }

        public void setPullStretchContentClient(PullRefreshListener client) {
            this.client = client;
        }

        @Override
        protected void onScrollChanged(int l, int t, int oldl, int oldt) {
            super.onScrollChanged(l, t, oldl, oldt);
            if (scrollViewListener != null) {
                scrollViewListener.onScrollChanged(this, l, t, oldl, oldt);
            }
        }

        /**
         * With no child, the view counts as at the bottom. For example, a scroll of 700 plus a
         * height of 500 reaches a child of height 1200.
         */
        private boolean atBottom() {
            View child = getChildAt(0);
            return child == null || getScrollY() + getHeight() >= child.getHeight();
        }

        /**
         * 滑到底部后继续上拉，拉伸资讯区域；拉满后松手打开更多资讯
         */
        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            if (client != null) {
                switch (ev.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        lastY = ev.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Positive when the finger moves up. lastY is updated right away, so dy is
                        // only the movement since the last event.
                        float dy = lastY - ev.getY();
                        lastY = ev.getY();
                        if (atBottom() && dy > 0) {
                            // The height is captured on the first qualifying move, so release can
                            // put the container back to exactly that height.
                            if (baseHeight < 0) {
                                baseHeight = client.getContainerHeight();
                            }
                            int max = client.getContainerMaxHeight();
                            // For example, with a base of 200, a current height of 250, a dy of 30
                            // and a max of 400, the new height is 280; a result over 400 is capped
                            // at 400.
                            int height = Math.min(max, Math.max(baseHeight, client.getContainerHeight()) + (int) dy);
                            client.setContainerHeight(height);
                            // The content area gets only the extra height above the base, which is
                            // 80 in that example.
                            client.setHouseContentHeight(height - Math.max(baseHeight, 0));
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if (baseHeight >= 0) {
                            // Whether the container was full is read before the height is reset,
                            // because after the reset it would never be true.
                            boolean full = client.getContainerHeight() >= client.getContainerMaxHeight();
                            client.setContainerHeight(baseHeight);
                            client.setHouseContentHeight(0);
                            // Setting this back to -1 ends the stretch, so a later touch-up
                            // without a stretch does nothing.
                            baseHeight = -1;
                            if (full && refreshListener != null) {
                                refreshListener.onRefresh();
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
            // The base ScrollView handling always runs, so normal scrolling still works alongside
            // the stretch.
            return super.onTouchEvent(ev);
        }
    }
}
