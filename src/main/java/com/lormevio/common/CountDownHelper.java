/*
 * Drives a TextView during a countdown: start disables the view and starts a CountDownTimer that
 * rewrites the text from a format resource on each tick. On finish, or when restore is called, the
 * finish text is shown and the view is enabled again. The builder collects the context, view,
 * length, interval, resource and finish text, with defaults of 60 seconds, 1 second and empty
 * text.
 */
package com.lormevio.common;

import android.content.Context;
import android.os.CountDownTimer;
import android.widget.TextView;

/**
 * 获取验证码按钮的倒计时：计时中按钮不可点并显示剩余秒数，结束后恢复
 */
public class CountDownHelper {
    private final Timer timer;

    private CountDownHelper(CountDownBuilder b) {
        timer = new Timer(b);
    }

    public void start() {
        timer.view.setEnabled(false);
        timer.start();
    }

    /**
     * Cancelling stops the ticks without calling onFinish, so the view stays disabled until
     * restore is called through getTimer.
     */
    public void stop() {
        timer.cancel();
    }

    public Timer getTimer() {
        return timer;
    }

    public static class Timer extends CountDownTimer {
        private final TextView view;
        private final Context context;
        private final int countingTextRes;
        private final String finishText;

        Timer(CountDownBuilder b) {
            // Seconds are converted to milliseconds as longs, e.g. the defaults give a total of
            // 60000 ms with 1000 ms ticks.
            super(b.seconds * 1000L, b.interval * 1000L);
            this.view = b.view;
            this.context = b.context;
            this.countingTextRes = b.countingTextRes;
            this.finishText = b.finishText;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Remaining time is rounded up to whole seconds, e.g. 59001 ms gives (59001 + 999) /
            // 1000 = 60. The resource must take one integer argument.
            view.setText(context.getString(countingTextRes, (int) ((millisUntilFinished + 999) / 1000)));
        }

        @Override
        public void onFinish() {
            restore();
        }

        /**
         * 恢复按钮为可点击并显示结束文字
         */
        public void restore() {
            view.setText(finishText);
            view.setEnabled(true);
        }
    }

    public static class CountDownBuilder {
        private final Context context;
        private final TextView view;
        private int seconds = 60;
        private int interval = 1;
        private int countingTextRes;
        private String finishText = "";

        public CountDownBuilder(Context context, TextView view) {
            this.context = context;
            this.view = view;
        }

        public CountDownBuilder setCountSeconds(int seconds) {
            this.seconds = seconds;
            return this;
        }

        public CountDownBuilder setInterval(int interval) {
            this.interval = interval;
            return this;
        }

        public CountDownBuilder setCountingTextRes(int res) {
            this.countingTextRes = res;
            return this;
        }

        public CountDownBuilder setFinishText(String text) {
            this.finishText = text;
            return this;
        }

        public CountDownHelper build() {
            return new CountDownHelper(this);
        }
    }
}
