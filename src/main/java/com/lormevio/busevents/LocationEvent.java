/*
 * Immutable event carrying the center name given to its constructor.
 */
package com.lormevio.busevents;

/**
 * 绑定账户页所在的公积金中心名称
 */
public class LocationEvent {
    private final String locName;

    public LocationEvent(String locName) {
        this.locName = locName;
    }

    public String getLocName() {
        return locName;
    }
}
