/*
 * Slows ViewPager page scrolling by swapping in, through reflection, a Scroller that ignores the
 * requested duration.
 */
package com.lormevio.ui.viewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

public final class ViewPagerHelper {
    private static final int SCROLL_DURATION = 600;

    private ViewPagerHelper() {
    }

    /**
     * 放慢自动翻页的滚动速度（替换 ViewPager 的 Scroller）
     */
    public static void enableScrollSpeed(ViewPager pager) {
        try {
            // Looked up by the private field name, so this depends on ViewPager's internal field
            // being called mScroller.
            Field field = ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            field.set(pager, new Scroller(pager.getContext(), new DecelerateInterpolator()) {
                @Override
                public void startScroll(int startX, int startY, int dx, int dy, int duration) {
                    // Every scroll lasts 600 ms on a decelerating curve, whatever duration
                    // ViewPager asks for.
                    super.startScroll(startX, startY, dx, dy, SCROLL_DURATION);
                }
            });
        } catch (Exception e) {
            // keeps the default speed
        }
    }
}
