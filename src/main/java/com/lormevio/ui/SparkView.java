/*
 * Blinking decoration for refresh progress: making the view visible starts an endlessly repeating
 * fade, and stopAnimation ends it by clearing the animation and hiding the view.
 */
package com.lormevio.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * 刷新进度中的闪烁点缀；stopAnimation 停止闪烁并隐藏
 */
public class SparkView extends View {

    public SparkView(Context context) {
        super(context);
    }

    public SparkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Each call with VISIBLE starts a fresh animation: alpha goes from 1 to 0.2 in 400 ms and
        // back again, so one full blink takes 800 ms.
        if (visibility == VISIBLE) {
            AlphaAnimation blink = new AlphaAnimation(1f, 0.2f);
            blink.setDuration(400);
            blink.setRepeatMode(Animation.REVERSE);
            blink.setRepeatCount(Animation.INFINITE);
            startAnimation(blink);
        }
    }

    public void stopAnimation() {
        clearAnimation();
        super.setVisibility(GONE);
    }
}
