package com.lormevio.funds;

import com.lormevio.data.CityList;

/**
 * 旧版城市选择：一个省份下公积金中心的回调
 */
class OrganizationsCallback extends RequestCallbackWrapper<CityList> {
    private final GjjCitiesActivity activity;

    OrganizationsCallback(GjjCitiesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(CityList result, boolean forCache) {
        activity.cityAdapter.setCities(result);
        activity.cityList.setAdapter(activity.cityAdapter);
        activity.cityList.startLayoutAnimation();
    }

    @Override
    public void onAfter() {
        activity.dismissLoadingDialog();
    }
}
