/*
 * Form row built in code from a title, a single-line borderless EditText that takes the remaining
 * width, and a right icon that stays hidden until setRightIcon. setFormType decides whether the
 * content is typed or only tapped to open a chooser, and setFormClickListener reads that choice,
 * so setFormType must be called first. Setters return the view for chaining.
 */
package com.lormevio.ui.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 表单行：标题 + 内容；类型 0 为点击选择（内容不可编辑），类型 1 为输入框
 */
public class FormInputView extends LinearLayout {
    private final TextView titleView;
    private final EditText contentView;
    private final ImageView iconView;

    public FormInputView(Context context) {
        this(context, null);
    }

    public FormInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Padding and minimum height are in dp; at density 2 this gives 32 px side padding and a
        // 100 px minimum height.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        setPadding(pad, 0, pad, 0);
        setMinimumHeight((int) (50 * getResources().getDisplayMetrics().density));
        titleView = new TextView(context);
        contentView = new EditText(context);
        contentView.setBackground(null);
        contentView.setSingleLine(true);
        iconView = new ImageView(context);
        iconView.setVisibility(GONE);
        addView(titleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Width 0 with weight 1 lets the content fill whatever space the title and icon leave.
        addView(contentView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(iconView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public FormInputView setFormType(int type) {
        // Type 0 turns off focus, cursor and clicks on the EditText so it cannot be edited; any
        // other value makes it editable.
        boolean chooser = type == 0;
        contentView.setFocusable(!chooser);
        contentView.setFocusableInTouchMode(!chooser);
        contentView.setCursorVisible(!chooser);
        contentView.setClickable(!chooser);
        return this;
    }

    public FormInputView setTitleRes(int res) {
        titleView.setText(res);
        return this;
    }

    public FormInputView setTitleText(String text) {
        titleView.setText(text);
        return this;
    }

    public FormInputView setHintRes(int res) {
        contentView.setHint(res);
        return this;
    }

    public FormInputView setRightIcon(int res) {
        iconView.setImageResource(res);
        iconView.setVisibility(VISIBLE);
        return this;
    }

    public FormInputView setFormBackground(int res) {
        setBackgroundResource(res);
        return this;
    }

    public FormInputView setFormClickListener(View.OnClickListener listener) {
        setOnClickListener(listener);
        // When the content is not focusable (type 0), taps on the content field run the same
        // listener as taps on the row; the state is read at call time, not later.
        if (!contentView.isFocusable()) {
            contentView.setOnClickListener(listener);
        }
        return this;
    }

    public void setContent(String content) {
        contentView.setText(content);
    }

    public String getContent() {
        // Trimmed, so input made only of whitespace reads as an empty string.
        return contentView.getText().toString().trim();
    }

    public EditText getFormEditText() {
        return contentView;
    }
}
