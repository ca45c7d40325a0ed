/*
 * A dialog with a title, a text and a stack of buttons built from a list of guide items. Each
 * button shows its item's content; a tap dismisses the dialog and then passes the view and the
 * item to the listener, if one is set. The type parameter lets the listener receive the caller's
 * own button type without casting. A touch outside also closes the dialog.
 */
package com.lormevio.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lormevio.fundnj.R;
import com.lormevio.ui.guide.GuideButton;
import com.lormevio.ui.guide.GuideButtonClickListener;

import java.util.List;

/**
 * 登录失败的引导：标题、说明和若干按钮，点击按钮后关闭并回调
 */
public class ErrorGuideDialog<T extends GuideButton> extends Dialog {
    /**
     * Read at click time, so it can be set before or after setButtons.
     */
    private GuideButtonClickListener<T> listener;

    public ErrorGuideDialog(Context context) {
        super(context, R.style.gjjProgressDialog);
        setContentView(R.layout.dialog_error_guide);
        setCanceledOnTouchOutside(true);
    }

    /**
     * Overrides Dialog.setTitle to write into the layout's title view instead of the window title.
     */
    @Override
    public void setTitle(CharSequence title) {
        ((TextView) findViewById(R.id.error_guide_title)).setText(title);
    }

    public void setContent(String content) {
        ((TextView) findViewById(R.id.error_guide_content)).setText(content);
    }

    public void setOnButtonClickListener(GuideButtonClickListener<T> listener) {
        this.listener = listener;
    }

    public void setButtons(List<T> buttons) {
        LinearLayout layout = (LinearLayout) findViewById(R.id.error_guide_buttons);
        // Old buttons are removed first, so each call replaces the set; a null list leaves the
        // dialog with no buttons.
        layout.removeAllViews();
        if (buttons == null) {
            return;
        }
        for (final T item : buttons) {
            Button button = new Button(getContext());
            button.setText(item.getItemContent());
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog closes before the callback runs, so the callback can open another
                    // dialog without this one staying on screen.
                    dismiss();
                    if (listener != null) {
                        listener.onButtonClick(v, item);
                    }
                }
            });
            // Full-width buttons with wrap-content height, stacked in whatever orientation the
            // layout gives the container.
            layout.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }
}
