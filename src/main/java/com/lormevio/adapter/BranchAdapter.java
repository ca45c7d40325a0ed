/*
 * Fills a branch row with name, address and distance, and makes the phone text start a dial
 * through AppUtils. Child views come from ViewHolderUtils, which caches them on the recycled row.
 */
package com.lormevio.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lormevio.data.GjjLocData;
import com.lormevio.fundnj.R;
import com.lormevio.util.AppUtils;

/**
 * 网点列表：名称、地址、距离，点击电话拨号
 */
public class BranchAdapter extends BaseListAdapter<GjjLocData> {

    public BranchAdapter(LayoutInflater inflater) {
        super(inflater);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = getInflater().inflate(R.layout.list_branch_item, parent, false);
        }
        final GjjLocData loc = getItem(position);
        ViewHolderUtils.<TextView>get(view, R.id.branch_name).setText(loc.getName());
        ViewHolderUtils.<TextView>get(view, R.id.branch_address).setText(loc.getAddress());
        // Distance gets a km suffix only when it is present, e.g. 2.5 shows as 2.5km, while a null
        // or empty value leaves the field blank instead of showing km alone.
        ViewHolderUtils.<TextView>get(view, R.id.branch_distance).setText(
                TextUtils.isEmpty(loc.getDistance()) ? "" : loc.getDistance() + "km");
        TextView phone = ViewHolderUtils.get(view, R.id.branch_phone);
        phone.setText(loc.getPhone());
        // A new listener is set on every bind, so a recycled row dials the phone of the item it
        // now shows.
        phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.dialPhone(v.getContext(), loc.getPhone());
            }
        });
        return view;
    }
}
