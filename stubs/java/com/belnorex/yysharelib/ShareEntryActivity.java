/*
 * Stand-in for the in-house share library's WeChat callback screen (com.belnorex.yysharelib,
 * not published). WeChat reports a share request or result here; with no WeChat SDK present
 * the screen keeps the last response and closes.
 */
package com.belnorex.yysharelib;

import android.app.Activity;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public class ShareEntryActivity extends Activity {
    protected BaseResp lastResp;

    public void onReq(BaseReq req) {
        finish();
    }

    public void onResp(BaseResp resp) {
        lastResp = resp;
        finish();
    }
}
