package com.lormevio.funds;

import android.content.DialogInterface;

/**
 * 旧版绑定账户页：取消登录进度时停止轮询
 */
class LoginCancelListener implements DialogInterface.OnCancelListener {
    private final GjjAddAccountActivity activity;

    LoginCancelListener(GjjAddAccountActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.handler.removeCallbacksAndMessages(null);
        activity.state = GjjAddAccountActivity.AccountState.ERROR;
    }
}
