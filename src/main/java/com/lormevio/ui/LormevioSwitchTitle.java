/*
 * Builds a horizontal row of equal-width text titles. Tapping one recolors every child so that
 * only the tapped one has the selected state and color, then reports its index to the listener.
 * setParams rebuilds the row from scratch on each call.
 */
package com.lormevio.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * 一排可切换的标题：选中的一项高亮并通知 listener
 */
public class LormevioSwitchTitle extends LinearLayout {
    public interface OnTitleSelectListener {
        void onTitleSelected(int position);
    }

    private static final int COLOR_SELECTED = 0xFF2E7DD7;
    private static final int COLOR_NORMAL = 0xFF666666;

    public LormevioSwitchTitle(Context context) {
        super(context);
    }

    public LormevioSwitchTitle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 第一项初始为选中，只在点击时回调
     */
    public void setParams(List<String> titles, final OnTitleSelectListener listener) {
        // Clearing first keeps a repeated call from adding a second set of titles.
        removeAllViews();
        setOrientation(HORIZONTAL);
        for (int i = 0; i < titles.size(); i++) {
            final int position = i;
            TextView title = new TextView(getContext());
            title.setText(titles.get(i));
            title.setGravity(Gravity.CENTER);
            title.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    select(position);
                    if (listener != null) {
                        listener.onTitleSelected(position);
                    }
                }
            });
            // A width of 0 with weight 1 gives every title an equal share of the row's width.
            addView(title, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        // Marks the first title without calling the listener. With an empty title list there are
        // no children, so nothing is marked.
        select(0);
    }

    /**
     * Each child is cast to TextView, so the row must hold only the titles this class adds.
     */
    private void select(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            TextView title = (TextView) getChildAt(i);
            title.setSelected(i == position);
            title.setTextColor(i == position ? COLOR_SELECTED : COLOR_NORMAL);
        }
    }
}
