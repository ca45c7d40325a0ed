/*
 * Callback for a picked item; ListPicker passes null as the view.
 */
package com.lormevio.ui.guide;

import android.view.View;

public interface GuideButtonClickListener<T> {
    void onButtonClick(View view, T data);
}
