package com.lormevio.listadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lormevio.data.SupportCity;

import java.util.ArrayList;
import java.util.List;

/**
 * 城市列表：search 按城市名或区号筛选
 */
public class CityAdapter extends BaseAdapter {
    public interface OnCityClickListener {
        void onCityClick(SupportCity.ListEntity city);
    }

    private final Context context;
    private final int itemLayout;
    private final List<SupportCity.ListEntity> items = new ArrayList<>();
    private OnCityClickListener listener;

    public CityAdapter(Context context, int itemLayout) {
        this.context = context;
        this.itemLayout = itemLayout;
    }

    public void setOnCityClickListener(OnCityClickListener listener) {
        this.listener = listener;
    }

    public void setCities(List<SupportCity.ListEntity> cities) {
        items.clear();
        if (cities != null) {
            items.addAll(cities);
        }
        notifyDataSetChanged();
    }

    public void search(List<SupportCity.ListEntity> cities, String keyword) {
        items.clear();
        if (cities != null) {
            for (SupportCity.ListEntity city : cities) {
                if (city.getCcityname() != null && city.getCcityname().contains(keyword)
                        || keyword.equals(city.getCcitycode())) {
                    items.add(city);
                }
            }
        }
        notifyDataSetChanged();
    }

    public void clearResults() {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public SupportCity.ListEntity getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(itemLayout, parent, false));
        final SupportCity.ListEntity city = items.get(position);
        view.setText(city.getCcityname());
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCityClick(city);
                }
            }
        });
        return view;
    }
}
