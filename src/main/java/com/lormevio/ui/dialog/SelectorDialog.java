/*
 * List picker whose Item shows its label while keeping a separate value; the clicked Item reaches
 * the listener through ListPicker, so the caller reads getValue from it.
 */
package com.lormevio.ui.dialog;

import android.content.Context;

import com.lormevio.ui.guide.GuideButton;
import com.lormevio.ui.picker.ListPicker;

/**
 * 选项对话框：每项有取值与显示文字
 */
public class SelectorDialog<T> extends ListPicker<SelectorDialog.Item> {

    public SelectorDialog(Context context) {
        super(context);
    }

    public static class Item implements GuideButton {
        private final String value;
        private final String label;

        public Item(String value, String label) {
            this.value = value;
            this.label = label;
        }

        public String getValue() {
            return value;
        }

        public String getLabel() {
            return label;
        }

        /**
         * The label, not the value, is what the list shows.
         */
        @Override
        public String getItemContent() {
            return label;
        }
    }
}
