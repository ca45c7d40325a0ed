/*
 * Shows a list dialog of help entries labelled by their titles. Picking one passes the matching
 * entry to EntryNavigator with no fragment manager. A null or empty list shows nothing.
 */
package com.lormevio.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.lormevio.data.GjjHomeEntryItemData;
import com.lormevio.fundnj.R;
import com.lormevio.util.EntryNavigator;

import java.util.List;

/**
 * 登录帮助：常见问题列表，点击打开对应入口
 */
public class HelpDialog {
    private final Context context;

    public HelpDialog(Context context) {
        this.context = context;
    }

    public void show(final List<GjjHomeEntryItemData> items) {
        if (items == null || items.isEmpty()) {
            return;
        }
        // The titles array uses the same indexes as items, so the clicked position can be mapped
        // straight back to its entry.
        String[] titles = new String[items.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = items.get(i).getTitle();
        }
        new AlertDialog.Builder(context)
                .setTitle(R.string.gjj_account_login_help_text)
                .setItems(titles, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Passes null as the fragment manager, since this class holds only a
                        // context.
                        EntryNavigator.openEntry(context, null, items.get(which));
                    }
                })
                .show();
    }
}
