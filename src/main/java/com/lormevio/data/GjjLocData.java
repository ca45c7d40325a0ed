/*
 * Holds one service outlet's name, address, phone and distance, filled from a JSON object by
 * fromJson.
 */
package com.lormevio.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 公积金网点
 */
public class GjjLocData {
    private String name;
    private String address;
    private String phone;
    private String distance;

    /**
     * Only cname is required: getString throws JSONException when it is absent, before any field
     * is assigned, while the other keys fall back to an empty string.
     */
    public void fromJson(JSONObject json) throws JSONException {
        name = json.getString("cname");
        address = json.optString("caddress");
        phone = json.optString("cphone");
        distance = json.optString("cdistance");
    }

    public String getName() { return name; }
    public String getAddress() { return address; }
    public String getPhone() { return phone; }
    public String getDistance() { return distance; }
}
