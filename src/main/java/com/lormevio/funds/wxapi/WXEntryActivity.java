/*
 * Forwards both incoming requests and responses unchanged to ShareEntryActivity's handling, adding
 * no behavior of its own.
 */
package com.lormevio.funds.wxapi;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.belnorex.yysharelib.ShareEntryActivity;

public class WXEntryActivity extends ShareEntryActivity {

	@Override
	public void onReq(BaseReq req) {
		super.onReq(req);
	}

	@Override
	public void onResp(BaseResp resp) {
		super.onResp(resp);
	}
}
