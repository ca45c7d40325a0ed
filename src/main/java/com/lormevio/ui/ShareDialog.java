/*
 * Builds a plain-text ACTION_SEND intent with the app name as the subject and a share string as
 * the body, then launches it through the system chooser with a title from resources. The strings
 * come from the constructor's context, while the activity passed to show starts the chooser.
 */
package com.lormevio.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.lormevio.fundnj.R;

/**
 * 分享本应用：交给系统的分享面板
 */
public class ShareDialog {
    private final Context context;

    public ShareDialog(Context context) {
        this.context = context;
    }

    public void show(Activity activity) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        send.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.gjj_share_text));
        activity.startActivity(Intent.createChooser(send, context.getString(R.string.gjj_share_title)));
    }
}
