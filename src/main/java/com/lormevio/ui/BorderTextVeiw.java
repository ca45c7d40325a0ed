/*
 * Draws a line along the bottom edge after the normal text drawing. The line is thin in the
 * bordered state and three times as thick otherwise, and each state has its own default color
 * unless setParams passes a color that overrides both. setParams stores the state and invalidates,
 * so the next draw uses it.
 */
package com.lormevio.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 选项卡文字：未选中时画出底边框，选中时画出高亮下划线
 */
public class BorderTextVeiw extends TextView {
    /**
     * One paint is reused for every draw; only its color changes each time.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean bordered = true;
    private Integer lineColor;

    public BorderTextVeiw(Context context) {
        super(context);
    }

    public BorderTextVeiw(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param bordered true 未选中（细边框），false 选中（高亮下划线）
     * @param color    线条颜色，null 用默认色
     */
    public void setParams(boolean bordered, Integer color) {
        this.bordered = bordered;
        this.lineColor = color;
        invalidate();
    }

    /**
     * Sets the left padding. When keepOthers is false, top, right and bottom padding are all reset
     * to 0.
     */
    public void setPaddingLeft(int px, boolean keepOthers) {
        setPadding(px, keepOthers ? getPaddingTop() : 0, keepOthers ? getPaddingRight() : 0,
                keepOthers ? getPaddingBottom() : 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        paint.setColor(lineColor != null ? lineColor : (bordered ? 0xFFE0E0E0 : 0xFF2E7DD7));
        // Thickness scales with screen density: at density 2 the bordered line is 2px and the
        // other line is 6px.
        float h = bordered ? density : 3 * density;
        // The rectangle spans the full width and ends at the bottom edge, so it is painted over
        // whatever text or padding sits there.
        canvas.drawRect(0, getHeight() - h, getWidth(), getHeight(), paint);
    }
}
