package com.lormevio.funds;

import android.view.View;

import com.nineoldandroids.animation.Animator;

/**
 * 顶部提示淡出结束后隐藏
 */
class TopHintHideListener extends SimpleAnimatorListener {
    private final GjjAddAccountActivity activity;
    private final Animator animator;

    TopHintHideListener(GjjAddAccountActivity activity, Animator animator) {
        this.activity = activity;
        this.animator = animator;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        animator.removeAllListeners();
        activity.topHintLayout.setVisibility(View.GONE);
    }
}
