/*
 * Finds a child view of a list row and caches it in a SparseArray stored in the row's tag, so
 * later binds of that row skip findViewById.
 */
package com.lormevio.adapter;

import android.util.SparseArray;
import android.view.View;

/**
 * 行视图的子视图缓存，以 id 为键存在行视图的 tag 中
 */
public final class ViewHolderUtils {
    private ViewHolderUtils() {
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T get(View convertView, int id) {
        // The cast assumes the row's tag holds nothing but this cache; a tag of another type
        // throws ClassCastException here.
        SparseArray<View> holder = (SparseArray<View>) convertView.getTag();
        if (holder == null) {
            holder = new SparseArray<>();
            convertView.setTag(holder);
        }
        View child = holder.get(id);
        if (child == null) {
            child = convertView.findViewById(id);
            holder.put(id, child);
        }
        return (T) child;
    }
}
