/*
 * Callback for a banner host: it receives banner items, stops auto-scrolling, and reacts to
 * pull-to-refresh state and pull progress.
 */
package com.lormevio.funds;

import com.lormevio.data.GjjHomeEntryItemData;

import java.util.List;

public interface BannerCallback {
    void setBanners(List<GjjHomeEntryItemData> banners);

    /**
     * 停止自动轮播
     */
    void release();

    boolean canRefresh();

    void onRefreshStateChanged(boolean begin);

    void onPullProgress(float progress);
}
