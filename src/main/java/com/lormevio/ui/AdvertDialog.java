/*
 * Shows a dialog of promotional images. setAdvertList rebuilds one image view per entry inside a
 * container, and showAdvert shows the dialog only when that list is non-empty. Tapping an image
 * dismisses the dialog and then passes its entry to EntryNavigator along with the stored fragment
 * manager. The close button and a touch outside only dismiss.
 */
package com.lormevio.ui;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.LinearLayout;

import com.facebook.drawee.view.SimpleDraweeView;
import com.lormevio.data.GjjHomeEntryItemData;
import com.lormevio.fundnj.R;
import com.lormevio.util.AppUtils;
import com.lormevio.util.EntryNavigator;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页活动弹窗：展示活动图片，点击打开对应入口
 */
public class AdvertDialog extends Dialog {
    /**
     * Kept only so it can be passed to EntryNavigator when an image is tapped.
     */
    private final FragmentManager fragmentManager;
    /**
     * Starts out empty, so calling showAdvert before setAdvertList does nothing.
     */
    private List<GjjHomeEntryItemData> adverts = new ArrayList<>();

    public AdvertDialog(Context context, int themeResId, FragmentManager fragmentManager) {
        super(context, themeResId);
        this.fragmentManager = fragmentManager;
        setContentView(R.layout.dialog_advert);
        setCanceledOnTouchOutside(true);
        findViewById(R.id.advert_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void setAdvertList(List<GjjHomeEntryItemData> list) {
        // A null list is treated as empty. Any other list is stored as given, so later changes to
        // it affect the check in showAdvert.
        adverts = list == null ? new ArrayList<GjjHomeEntryItemData>() : list;
        LinearLayout container = (LinearLayout) findViewById(R.id.advert_list);
        // Clearing first makes repeated calls replace the images instead of appending to them.
        container.removeAllViews();
        for (final GjjHomeEntryItemData item : adverts) {
            SimpleDraweeView image = new SimpleDraweeView(getContext());
            // Each image fills the width and has a fixed height of 320dp, converted to pixels for
            // the current screen.
            image.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    AppUtils.dpToPx(getContext(), 320)));
            image.setContentDescription(item.getTitle());
            image.setImageURI(Uri.parse(EntryNavigator.getImageUri(getContext(), item.getImg())));
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is dismissed before navigation, so it is not left showing on top
                    // of whatever the entry opens.
                    dismiss();
                    EntryNavigator.openEntry(getContext(), fragmentManager, item);
                }
            });
            container.addView(image);
        }
    }

    public void showAdvert() {
        if (!adverts.isEmpty()) {
            show();
        }
    }
}
