/*
 * List picker for form options: setOptions hands OptionItem entries to ListPicker, which lists
 * each item's value. The clicked OptionItem is passed to the listener, where getCode reads its
 * code.
 */
package com.lormevio.ui.dialog;

import android.content.Context;

import com.lormevio.ui.guide.GuideButton;
import com.lormevio.ui.picker.ListPicker;

import java.util.List;

/**
 * 表单的选项对话框：每项有代码与显示文字，getValue 为显示文字
 */
public class OptionPickerDialog extends ListPicker<OptionPickerDialog.OptionItem> {

    public OptionPickerDialog(Context context) {
        super(context);
    }

    public void setOptions(List<OptionItem> options) {
        setItems(options);
    }

    /**
     * value is the shown text; code is never displayed.
     */
    public static class OptionItem implements GuideButton {
        private final String code;
        private final String value;

        public OptionItem(String code, String value) {
            this.code = code;
            this.value = value;
        }

        public String getCode() {
            return code;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String getItemContent() {
            return value;
        }
    }
}
