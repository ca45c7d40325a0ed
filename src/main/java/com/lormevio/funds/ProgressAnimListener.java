package com.lormevio.funds;

/**
 * 旧版绑定账户页：进度动画每重复一次计时并检查登录状态
 */
class ProgressAnimListener extends SimpleAnimatorListener {
    private final GjjAddAccountActivity activity;

    ProgressAnimListener(GjjAddAccountActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationRepeat(int mode) {
        activity.elapsedMs += 800;
        activity.checkProgress();
    }
}
