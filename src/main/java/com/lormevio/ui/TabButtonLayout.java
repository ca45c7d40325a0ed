/*
 * Mutually exclusive tab row: after inflation each child gets a click handler that calls
 * setSelectedIndex with its position. That call marks only that child selected and tells the
 * listener about the change.
 */
package com.lormevio.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * 一组互斥的标签按钮（子视图即按钮）：点击切换选中项并回调
 */
public class TabButtonLayout extends LinearLayout {
    public interface OnTabButtonChangedListener {
        void onTabChanged(int oldIndex, int newIndex);
    }

    /**
     * Starts at 0, so the first child shows as selected after inflation without any callback.
     */
    private int selectedIndex;
    private OnTabButtonChangedListener listener;

    public TabButtonLayout(Context context) {
        super(context);
    }

    public TabButtonLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Only children present at inflation get click handlers; children added later are still
        // marked by updateChildren but do not act as tabs when tapped.
        for (int i = 0; i < getChildCount(); i++) {
            final int index = i;
            getChildAt(i).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelectedIndex(index);
                }
            });
        }
        updateChildren();
    }

    public void setOnTabButtonChangedListener(OnTabButtonChangedListener listener) {
        this.listener = listener;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int index) {
        int old = selectedIndex;
        selectedIndex = index;
        updateChildren();
        // Reselecting the current tab refreshes the children but fires no callback; an index
        // outside the children still fires it and leaves no child selected.
        if (old != index && listener != null) {
            listener.onTabChanged(old, index);
        }
    }

    private void updateChildren() {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == selectedIndex);
        }
    }
}
