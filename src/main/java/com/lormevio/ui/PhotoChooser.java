/*
 * Shows a two-item list dialog and reports the pick as a source code: 1 for the first item and 2
 * for the second. The callback can be set at any time before the tap and is skipped when it is
 * null.
 */
package com.lormevio.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

/**
 * 选择头像来源：1 拍照，2 从相册选择
 */
public class PhotoChooser {
    public interface Callback {
        void onPhotoSourceSelected(int photoSource);
    }

    private final Context context;
    private Callback callback;

    public PhotoChooser(Context context) {
        this.context = context;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void show(String title) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setItems(new String[]{"拍照", "从相册选择"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) {
                            // which counts from 0, so adding 1 turns the first item into 1 and the
                            // second into 2.
                            callback.onPhotoSourceSelected(which + 1);
                        }
                    }
                })
                .show();
    }
}
