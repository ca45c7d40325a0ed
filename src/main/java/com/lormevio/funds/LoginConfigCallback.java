package com.lormevio.funds;

import com.lormevio.data.AccountInfo;
import com.lormevio.fundnj.R;

/**
 * 旧版绑定账户页：登录配置的回调
 */
class LoginConfigCallback extends RequestCallbackWrapper<AccountInfo> {
    private final GjjAddAccountActivity activity;

    LoginConfigCallback(GjjAddAccountActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(AccountInfo result, boolean forCache) {
        activity.onAccountLoaded(result);
    }

    @Override
    public void onError(Throwable ex, boolean isOnCallback) {
        activity.showToast(ex.getMessage(), R.string.gjj_friendly_error_toast);
    }

    @Override
    public void onAfter() {
        activity.hideLoadingDialog();
    }
}
