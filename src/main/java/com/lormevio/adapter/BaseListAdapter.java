/*
 * Base for list adapters that keep their rows in an internal ArrayList and inflate views through a
 * shared LayoutInflater, whose context also serves as the adapter's context; subclasses supply
 * only getView.
 */
package com.lormevio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表适配器基类：持有数据列表，setData 可追加
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {
    private final LayoutInflater inflater;
    private final List<T> items = new ArrayList<>();

    public BaseListAdapter(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    public Context getContext() {
        return inflater.getContext();
    }

    public LayoutInflater getInflater() {
        return inflater;
    }

    public List<T> getItems() {
        return items;
    }

    /**
     * With append false the rows are replaced, and with append true the new ones go after the
     * current ones. Null data only clears or keeps the rows, and the list is always told to
     * redraw.
     */
    public void setData(List<T> data, boolean append) {
        if (!append) {
            items.clear();
        }
        if (data != null) {
            items.addAll(data);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position serves as the id, so an id changes whenever rows are inserted or
        // removed before it.
        return position;
    }
}
