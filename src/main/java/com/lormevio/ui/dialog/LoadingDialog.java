/*
 * Loading dialog driven on the main looper: showLoading shows the spinner and query text, and
 * dismissLoading closes the dialog at once. setListener swaps to a done message, then after a
 * delay dismisses and calls onConfirm. showLoading and dismissLoading both first drop any pending
 * delayed finish, so showing again or closing early cancels a scheduled onConfirm.
 */
package com.lormevio.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lormevio.fundnj.R;

/**
 * 查询 / 登录中的加载框；setListener 显示完成状态，稍后关闭并回调 onConfirm
 */
public class LoadingDialog extends Dialog {
    /**
     * Milliseconds the done message stays visible before the dialog closes and onConfirm runs.
     */
    private static final long FINISH_DELAY = 800;

    public interface LoadingDialogListener {
        void onConfirm();
    }

    public interface LoadingCancelListener {
        void onCancel();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TextView message;
    private final ProgressBar progress;

    public LoadingDialog(Context context, int style) {
        super(context, style);
        setContentView(R.layout.dialog_loading);
        message = (TextView) findViewById(R.id.loading_message);
        progress = (ProgressBar) findViewById(R.id.loading_progress);
        // Outside taps are ignored; the back key can still cancel, and that cancel is what
        // setCancelListener reports.
        setCanceledOnTouchOutside(false);
    }

    public void setCancelListener(final LoadingCancelListener listener) {
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                listener.onCancel();
            }
        });
    }

    public void showLoading() {
        handler.removeCallbacksAndMessages(null);
        progress.setVisibility(View.VISIBLE);
        message.setText(R.string.gjj_loading_query);
        if (!isShowing()) {
            show();
        }
    }

    public void dismissLoading() {
        handler.removeCallbacksAndMessages(null);
        if (isShowing()) {
            dismiss();
        }
    }

    /**
     * Takes the listener for this one finish only; it does not check whether the dialog is
     * showing.
     */
    public void setListener(final LoadingDialogListener listener) {
        progress.setVisibility(View.GONE);
        message.setText(R.string.gjj_loading_done);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissLoading();
                listener.onConfirm();
            }
        }, FINISH_DELAY);
    }
}
