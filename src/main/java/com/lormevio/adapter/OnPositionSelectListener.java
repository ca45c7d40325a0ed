/*
 * Callback that receives the selected position as an int.
 */
package com.lormevio.adapter;

public interface OnPositionSelectListener {

    void onPositionSelected(int position);
}
