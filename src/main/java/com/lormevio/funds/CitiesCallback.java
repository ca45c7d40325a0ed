/*
 * Request callback for the old city picker. On success it hands the province list to the
 * activity's province adapter, and in onAfter it dismisses the activity's loading dialog.
 */
package com.lormevio.funds;

import com.lormevio.data.ProvinceList;

/**
 * 旧版城市选择：省份列表的回调
 */
class CitiesCallback extends RequestCallbackWrapper<ProvinceList> {
    private final GjjCitiesActivity activity;

    CitiesCallback(GjjCitiesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(ProvinceList result, boolean forCache) {
        activity.provinceAdapter.setProvinces(result);
    }

    @Override
    public void onAfter() {
        activity.dismissLoadingDialog();
    }
}
