package com.lormevio.funds;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;

/**
 * 空实现的动画监听，重复时回调 onAnimationRepeat(重复模式)
 */
public class SimpleAnimatorListener implements Animator.AnimatorListener {

    public void onAnimationRepeat(int mode) {
    }

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
        onAnimationRepeat(animation instanceof ValueAnimator ? ((ValueAnimator) animation).getRepeatMode() : 0);
    }
}
