package com.lormevio.funds;

import android.content.Context;
import android.content.Intent;

/**
 * 获取通话详单（贷款合作方页面），提高贷款审批通过率
 */
public class LoanDetailCallActivity extends WebActivity {

    public static void start(Context context, String applyId) {
        Intent intent = new Intent(context, LoanDetailCallActivity.class);
        intent.putExtra(WEBPAGE_TITLE, "获取详单");
        intent.putExtra(WEBPAGE_URL, "http://www.cardloan.example/5/dk/calls.html?applyId=" + applyId);
        context.startActivity(intent);
    }
}
