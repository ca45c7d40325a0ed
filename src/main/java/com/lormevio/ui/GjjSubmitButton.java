/*
 * Keeps itself enabled only while a bound EditText holds text. bindInput sets the state at once
 * from the current text and then re-checks it after every change.
 */
package com.lormevio.ui;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.TextView;

import com.lormevio.common.SimpleTextWatcher;

/**
 * 提交按钮：绑定的输入框有内容时才可点击
 */
public class GjjSubmitButton extends TextView {

    public GjjSubmitButton(Context context) {
        super(context);
    }

    public GjjSubmitButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param trim 为 true 时只含空格的输入视为空
     */
    public void bindInput(final EditText input, final boolean trim) {
        // The first check is needed because the watcher only fires on later changes; without it, a
        // prefilled field would leave the button disabled.
        update(input.getText(), trim);
        input.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                update(s, trim);
            }
        });
    }

    private void update(CharSequence text, boolean trim) {
        String value = text == null ? "" : text.toString();
        // For example, an input of two spaces gives length 0 with trim true, so the button is
        // disabled, and length 2 with trim false, so it is enabled.
        setEnabled((trim ? value.trim() : value).length() > 0);
    }
}
