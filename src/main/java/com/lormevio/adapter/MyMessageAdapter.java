/*
 * Binds a message's title, date and content into a row inflated from list_my_message_item. A
 * recycled view is reused when one is passed, and child lookups are cached through
 * ViewHolderUtils.
 */
package com.lormevio.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.data.MyMessageData;
import com.lormevio.fundnj.R;

/**
 * 消息列表：标题、日期、内容
 */
public class MyMessageAdapter extends BaseListAdapter<MyMessageData> {

    public MyMessageAdapter(LayoutInflater inflater) {
        super(inflater);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            // Inflating against the parent without attaching applies the row layout's params,
            // while the list itself adds the view.
            view = getInflater().inflate(R.layout.list_my_message_item, parent, false);
        }
        MyMessageData message = getItem(position);
        ViewHolderUtils.<TextView>get(view, R.id.message_title).setText(message.getTitle());
        ViewHolderUtils.<TextView>get(view, R.id.message_date).setText(message.getDate());
        ViewHolderUtils.<TextView>get(view, R.id.message_content).setText(message.getContent());
        return view;
    }
}
