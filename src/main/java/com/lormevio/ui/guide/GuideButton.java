/*
 * Item that supplies the text ListPicker shows for it in its list.
 */
package com.lormevio.ui.guide;

/**
 * 引导对话框中的按钮项
 */
public interface GuideButton {
    String getItemContent();
}
