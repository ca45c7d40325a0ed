package com.lormevio.busevents;

import com.lormevio.data.SupportCity;

/**
 * 当选中一个支持的城市时产生此事件
 *
 */
public class CitySelectedEvent {


    private SupportCity.ListEntity city;

    public CitySelectedEvent(SupportCity.ListEntity city) {
        this.city = city;
    }

    public SupportCity.ListEntity getCity() {
        return city;
    }
}
