/*
 * Help web screen. start builds an Intent with the help title string and the fixed help URL, then
 * launches it from the given Context.
 */
package com.lormevio.funds;

import android.content.Context;
import android.content.Intent;

import com.lormevio.fundnj.R;

/**
 * 在线客服 / 问题反馈页面（帮助网页）；CITY_CODE、GJJ_LOC_NAME 标明用户所在的公积金中心
 */
public class FeedbackHelpActivity extends WebActivity {
    private static final String HELP_URL = "http://andgjj.fund.example/app/material/changjianwenti.html";

    public static void start(Context context) {
        Intent intent = new Intent(context, FeedbackHelpActivity.class);
        intent.putExtra(WEBPAGE_TITLE, context.getString(R.string.gjj_user_center_feedback_help));
        intent.putExtra(WEBPAGE_URL, HELP_URL);
        context.startActivity(intent);
    }
}
