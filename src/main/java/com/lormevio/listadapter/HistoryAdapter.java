/*
 * Feeds an expandable list with deposit history grouped by year. setData copies the map's keys
 * into groups and its values into children in the same iteration order, so index i of each list
 * refers to the same year. Group rows are one inflated TextView showing the key, and child rows
 * fill four text fields from one record. Rows reuse the supplied convertView when there is one,
 * and no child row can be selected.
 */
package com.lormevio.listadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.lormevio.data.GjjHisData;
import com.lormevio.fundnj.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 缴存明细：按年份分组的记录
 */
public class HistoryAdapter extends BaseExpandableListAdapter {
    /**
     * Used only to get a LayoutInflater for new rows.
     */
    private final Context context;
    /**
     * When this is 1, every record's type label gets a fixed suffix appended in getChildView.
     */
    private final int businessType;
    /**
     * Parallel to children: groups.get(i) is the heading for children.get(i), and both are cleared
     * and refilled together in setData.
     */
    private final List<String> groups = new ArrayList<>();
    private final List<ArrayList<GjjHisData>> children = new ArrayList<>();

    public HistoryAdapter(Context context, int businessType) {
        this.context = context;
        this.businessType = businessType;
    }

    /**
     * Replaces the contents wholesale, so a null map leaves the adapter empty rather than keeping
     * old rows. A LinkedHashMap iterates keys and values in insertion order, so the years appear
     * in the order the caller put them.
     */
    public void setData(LinkedHashMap<String, ArrayList<GjjHisData>> data) {
        groups.clear();
        children.clear();
        if (data != null) {
            groups.addAll(data.keySet());
            children.addAll(data.values());
        }
        // Without this the list keeps drawing the old rows and counts.
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return children.get(groupPosition).size();
    }

    @Override
    public String getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public GjjHisData getChild(int groupPosition, int childPosition) {
        return children.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // The cast assumes the group layout's root view is itself a TextView; a recycled
        // convertView is relabelled instead of being inflated again.
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.list_history_group, parent, false));
        view.setText(groups.get(groupPosition));
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.list_history_item, parent, false);
        // For example, with businessType 1 a record whose type is "A" shows "A（社保）"; any other
        // businessType shows just "A".
        GjjHisData record = getChild(groupPosition, childPosition);
        ((TextView) view.findViewById(R.id.history_type)).setText(
                record.getCtype() + (businessType == 1 ? "（社保）" : ""));
        ((TextView) view.findViewById(R.id.history_date)).setText(record.getCdate());
        ((TextView) view.findViewById(R.id.history_money)).setText(record.getCmoney());
        ((TextView) view.findViewById(R.id.history_desc)).setText(record.getCdesc());
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Returning false means taps on child rows are not treated as selections.
        return false;
    }
}
