/*
 * Reports a number that moves linearly from one value to another over the animation's timeline.
 */
package com.lormevio.ui;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * 数字从 from 变化到 to 的动画，每帧回调当前值
 */
public class NumberAnimation extends Animation {
    public interface NumberAnimationListener {
        void onValueChanged(double value);
    }

    private final double from;
    private final double to;
    private final NumberAnimationListener listener;

    public NumberAnimation(double from, double to, NumberAnimationListener listener) {
        this.from = from;
        this.to = to;
        this.listener = listener;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        if (listener != null) {
            // For example, with from 100 and to 200, an interpolated time of 0.25 reports 125. Any
            // interpolator set on the animation shapes the time, and so it shapes the reported
            // value the same way.
            listener.onValueChanged(from + (to - from) * interpolatedTime);
        }
    }
}
