/*
 * Runnable that re-evaluates the submit button state of the given GjjAddAccountActivity, for
 * example after its captcha image reloads.
 */
package com.lormevio.funds;

/**
 * 验证码图片重新加载后，清空的验证码输入使提交按钮回到不可用状态
 */
class CaptchaRefreshTask implements Runnable {
    private final GjjAddAccountActivity activity;

    CaptchaRefreshTask(GjjAddAccountActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.updateSubmitState();
    }
}
