/*
 * Onboarding overlay: show adds a full-screen FrameLayout filled with maskColor to the activity's
 * decor view and puts each GuideItem's view or drawable on it. Each item is placed next to the
 * on-screen rectangle of its first anchor, or by plain gravity on the mask when it has no anchor.
 * Tapping the mask removes the whole overlay. show does nothing unless the context is an Activity,
 * so setItems and setMaskColor must be called before it.
 */
package com.lormevio.ui.guide;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * 新手引导：在页面上盖一层遮罩，把提示图或视图放在目标视图旁边，点击遮罩关闭
 */
public class GuideBuilder {

    /**
     * 提示项：gravity 相对于 anchors 中第一个视图的位置（无锚点时相对于整个屏幕）
     */
    public static class GuideItem {
        final int drawable;
        final View view;
        final int gravity;
        final View[] anchors;

        public GuideItem(int drawable, int gravity, View[] anchors) {
            this(drawable, null, gravity, anchors);
        }

        public GuideItem(View view, int gravity, View[] anchors) {
            this(0, view, gravity, anchors);
        }

        private GuideItem(int drawable, View view, int gravity, View[] anchors) {
            this.drawable = drawable;
            this.view = view;
            this.gravity = gravity;
            this.anchors = anchors;
        }
    }

    private final Context context;
    private int maskColor = 0x99000000;
    /**
     * Empty by default, so show without setItems gives a bare mask.
     */
    private GuideItem[] items = new GuideItem[0];

    public GuideBuilder(Context context) {
        this.context = context;
    }

    public GuideBuilder setMaskColor(int color) {
        maskColor = color;
        return this;
    }

    public View inflateView(int layoutRes) {
        return LayoutInflater.from(context).inflate(layoutRes, null);
    }

    public GuideBuilder setItems(GuideItem[] items) {
        this.items = items;
        return this;
    }

    /**
     * @param cancelOnBack 预留：返回键是否关闭（遮罩总可点击关闭）
     */
    public void show(boolean cancelOnBack) {
        if (!(context instanceof Activity)) {
            return;
        }
        final ViewGroup decor = (ViewGroup) ((Activity) context).getWindow().getDecorView();
        final FrameLayout mask = new FrameLayout(context);
        mask.setBackgroundColor(maskColor);
        // Clickable so taps on the mask are consumed instead of reaching the page below it; one
        // tap removes the mask.
        mask.setClickable(true);
        mask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                decor.removeView(mask);
            }
        });
        for (GuideItem item : items) {
            View view = item.view;
            if (view == null) {
                ImageView image = new ImageView(context);
                image.setImageResource(item.drawable);
                view = image;
            }
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            if (item.anchors != null && item.anchors.length > 0 && item.anchors[0] != null) {
                Rect r = new Rect();
                // Window coordinates of the anchor, in the same space as the decor view the mask
                // fills; the anchor must already be laid out for these values to be meaningful.
                item.anchors[0].getGlobalVisibleRect(r);
                lp.gravity = Gravity.TOP | Gravity.LEFT;
                // Margins from the top-left place the item. LEFT aligns its left edge with the
                // anchor's left edge, and any other horizontal gravity starts it at the anchor's
                // center. BOTTOM puts it just below the anchor; otherwise its top meets the
                // anchor's top. Example: with an anchor rect of left 100, top 200, right 300,
                // bottom 260, gravity BOTTOM|LEFT gives margins 100 and 260, and
                // TOP|CENTER_HORIZONTAL gives 200 and 200.
                lp.leftMargin = (item.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT ? r.left : r.centerX();
                lp.topMargin = (item.gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM ? r.bottom : r.top;
            } else {
                lp.gravity = item.gravity;
            }
            mask.addView(view, lp);
        }
        decor.addView(mask, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
