package com.lormevio.funds;

import android.content.Context;
import android.content.Intent;

import com.lormevio.util.ApiConfig;

/**
 * 一条缴存记录的详情（网页）
 */
public class PaymentDetailActivity extends WebActivity {

    public static Intent newIntent(Context context, String recordId) {
        Intent intent = new Intent(context, PaymentDetailActivity.class);
        intent.putExtra(WEBPAGE_TITLE, "缴存详情");
        intent.putExtra(WEBPAGE_URL, ApiConfig.SERVER_URL + "payment/detail.html?recordId=" + recordId);
        return intent;
    }
}
