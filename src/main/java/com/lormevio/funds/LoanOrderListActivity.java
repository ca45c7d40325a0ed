package com.lormevio.funds;

import android.content.Context;
import android.content.Intent;

/**
 * 我的贷款订单（贷款合作方的订单页面）
 */
public class LoanOrderListActivity extends WebActivity {

    public static void start(Context context) {
        Intent intent = new Intent(context, LoanOrderListActivity.class);
        intent.putExtra(WEBPAGE_TITLE, "我的贷款");
        intent.putExtra(WEBPAGE_URL, "http://www.cardloan.example/5/dk/order.html");
        context.startActivity(intent);
    }
}
