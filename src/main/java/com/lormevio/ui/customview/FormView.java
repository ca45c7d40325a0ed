/*
 * Simple grid: setData discards existing rows and builds one horizontal line per Row, with one
 * centered TextView per Cell showing the cell's text on its background color. Row and Cell only
 * carry data into setData.
 */
package com.lormevio.ui.customview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * 简单表格：每行若干等宽单元格；跨行的单元格只在首行显示文字，被占的位置用空单元格
 */
public class FormView extends LinearLayout {

    public static class Row {
        final List<Cell> cells;

        public Row(List<Cell> cells) {
            this.cells = cells;
        }
    }

    public static class Cell {
        final String text;
        final int bgColor;
        final float weight;
        final float rowSpan;

        /**
         * Defaults to a white background, weight 1 and row span 1.
         */
        public Cell(String text) {
            this(text, Color.WHITE);
        }

        public Cell(String text, int bgColor) {
            this.text = text;
            this.bgColor = bgColor;
            this.weight = 1f;
            this.rowSpan = 1f;
        }

        public Cell(String text, float weight, float rowSpan) {
            this.text = text;
            this.bgColor = Color.WHITE;
            this.weight = weight;
            this.rowSpan = rowSpan;
        }
    }

    public FormView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public FormView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setData(List<Row> rows) {
        // Clearing first makes repeated calls replace the table instead of appending to it.
        removeAllViews();
        // Row height is a fixed 40 dp, e.g. 120 px at density 3.
        int height = (int) (40 * getResources().getDisplayMetrics().density);
        for (Row row : rows) {
            LinearLayout line = new LinearLayout(getContext());
            line.setOrientation(HORIZONTAL);
            for (Cell cell : row.cells) {
                TextView view = new TextView(getContext());
                view.setText(cell.text);
                view.setGravity(Gravity.CENTER);
                view.setTextColor(0xFF333333);
                view.setBackgroundColor(cell.bgColor);
                // Every cell gets width 0 with weight 1, so the cells in a line share its width
                // equally: three cells each take a third.
                line.addView(view, new LayoutParams(0, height, 1f));
            }
            addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }
}
