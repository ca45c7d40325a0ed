/*
 * Holds the account number, address code and business type read by fromJson. A null argument
 * leaves the fields as they were, and the method returns this so calls can be chained.
 */
package com.lormevio.data;

import org.json.JSONObject;

/**
 * 刷新后公积金网站返回的用户数据
 */
public class GjjUserData {
    private String caccount;
    private String addressCode;
    private int businessType;

    public GjjUserData fromJson(JSONObject json) {
        if (json != null) {
            caccount = json.optString("caccount");
            addressCode = json.optString("addressCode");
            // optInt gives 0 when businessType is absent or not numeric.
            businessType = json.optInt("businessType");
        }
        return this;
    }
}
