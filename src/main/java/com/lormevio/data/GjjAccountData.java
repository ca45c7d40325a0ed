/*
 * Holds a bound account read from a JSONObject: fromJson copies caccount, addressCode and
 * businessType, and toString prints all three.
 */
package com.lormevio.data;

import org.json.JSONObject;

/**
 * 新绑定的账户
 */
public class GjjAccountData {
    private String caccount;
    private String addressCode;
    private int businessType;

    public void fromJson(JSONObject json) {
        // Missing keys give an empty string or 0, not null, through the opt getters.
        caccount = json.optString("caccount");
        addressCode = json.optString("addressCode");
        businessType = json.optInt("businessType");
    }

    public String getCaccount() { return caccount; }
    public String getAddressCode() { return addressCode; }
    public int getBusinessType() { return businessType; }

    @Override
    public String toString() {
        return "GjjAccountData{caccount=" + caccount + ", addressCode=" + addressCode
                + ", businessType=" + businessType + "}";
    }
}
