/*
 * Response wrapper whose results field is exposed through getData.
 */
package com.lormevio.funds;

import com.lormevio.data.FundInfo;

/**
 * 首页公积金信息接口的返回
 */
public class FundInfoResult {
    private FundInfo results;

    public FundInfo getData() {
        return results;
    }
}
