/*
 * Generic list dialog: setItems, setTitle and setOnItemClickListener only store state. show then
 * builds an AlertDialog listing each item's getItemContent and passes the tapped item to the
 * listener.
 */
package com.lormevio.ui.picker;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.lormevio.ui.guide.GuideButton;
import com.lormevio.ui.guide.GuideButtonClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表选择对话框：显示各项的 getItemContent，点击后回调所选项
 */
public class ListPicker<T extends GuideButton> {
    private final Context context;
    private List<T> items = new ArrayList<>();
    private String title;
    private GuideButtonClickListener<T> listener;

    public ListPicker(Context context) {
        this.context = context;
    }

    public void setItems(List<T> items) {
        // Null becomes an empty list, so show never iterates null.
        this.items = items == null ? new ArrayList<T>() : items;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setOnItemClickListener(GuideButtonClickListener<T> listener) {
        this.listener = listener;
    }

    public void show() {
        // Labels are read once at show time, but the click handler looks items up by index in
        // whatever list is set when the tap happens.
        String[] labels = new String[items.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = items.get(i).getItemContent();
        }
        new AlertDialog.Builder(context).setTitle(title).setItems(labels, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With no listener, a tap only closes the dialog.
                if (listener != null) {
                    listener.onButtonClick(null, items.get(which));
                }
            }
        }).show();
    }
}
