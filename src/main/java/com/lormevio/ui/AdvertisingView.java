/*
 * Host contract for the promotional popup: one call shows it and one replaces its entries.
 */
package com.lormevio.ui;

import com.lormevio.data.GjjHomeEntryItemData;

import java.util.List;

/**
 * 首页活动弹窗的宿主
 */
public interface AdvertisingView {
    void showAdvertising();

    void updateAdvertising(List<GjjHomeEntryItemData> advertList);
}
