package com.lormevio.funds;

import com.lormevio.data.GjjData;
import com.lormevio.fundnj.R;

/**
 * 旧版绑定账户页：登录结果。成功后结束进度并进入查询页；失败提示并刷新验证码
 */
class LoginResultCallback extends RequestCallbackWrapper<GjjData> {
    private final GjjAddAccountActivity activity;

    LoginResultCallback(GjjAddAccountActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(GjjData result, boolean forCache) {
        activity.state = GjjAddAccountActivity.AccountState.DONE;
        activity.finishOnSuccess = true;
        activity.elapsedMs = 90000;
        activity.checkProgress();
    }

    @Override
    public void onError(Throwable ex, boolean isOnCallback) {
        activity.state = GjjAddAccountActivity.AccountState.ERROR;
        activity.checkProgress();
        activity.showToast(ex.getMessage(), R.string.gjj_friendly_error_toast);
        activity.refreshCaptcha();
    }
}
