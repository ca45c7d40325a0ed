/*
 * Shows one page of grouped history records in an expandable list, with an image in place of the
 * list when there is no data. The business type from the arguments is passed to HistoryAdapter.
 * Data comes in from outside through showData, and an account-change event on the bus clears it.
 * canChildScrollUp lets the enclosing RefreshLayout ask whether the list is scrolled away from its
 * top.
 */
package com.lormevio.funds;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import com.lormevio.busevents.BusEvent;
import com.lormevio.data.GjjHisData;
import com.lormevio.fundnj.R;
import com.lormevio.listadapter.HistoryAdapter;
import com.lormevio.ui.RefreshLayout;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class GjjDetailFragment extends BaseFragment implements ViewPager.OnPageChangeListener, RefreshLayout.ChildScrollListener {
    private HistoryAdapter adapter;
    private ImageView emptyView;
    private ExpandableListView listView;
    private int businessType = 0;

    /**
     * Only BUSINESS_TYPE is read back in this class; POS is stored but not read here.
     */
    public static Bundle createArguments(int pos, int businessType) {
        Bundle bundle = new Bundle();
        bundle.putInt("POS", pos);
        bundle.putInt("BUSINESS_TYPE", businessType);
        return bundle;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getArguments() must not be null here, so the fragment needs arguments such as those from
        // createArguments.
        this.businessType = getArguments().getInt("BUSINESS_TYPE");
        View view = inflater.inflate(R.layout.gjj_detail_fragment, container, false);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        this.listView = (ExpandableListView) view.findViewById(R.id.list);
        this.emptyView = (ImageView) view.findViewById(R.id.list_nodata_view);
        this.adapter = new HistoryAdapter(getContext(),businessType);
        this.listView.setAdapter(this.adapter);
        // A null indicator removes the default group arrow.
        this.listView.setGroupIndicator(null);
        this.listView.setChildDivider(ContextCompat.getDrawable(this.context, R.drawable.gjj_divider));
    }

    @Subscribe
    public void onChangeAccountEvent(BusEvent event) {
        // Clears the list and hides the empty image (8 is View.GONE). Neither data nor the no-data
        // image shows until showData is called again.
        this.adapter.setData(null);
        this.emptyView.setVisibility(8);
    }

    public void showData(LinkedHashMap<String, ArrayList<GjjHisData>> data) {
        try {
            // 0 and 8 are View.VISIBLE and View.GONE, so the image shows only for a null or empty
            // map.
            if (data == null || data.size() <= 0) {
                this.emptyView.setVisibility(0);
            } else {
                this.emptyView.setVisibility(8);
            }
            this.adapter.setData(data);
            // Only the first group is opened, and only when the list has rows. Any exception in
            // this block is logged and not rethrown.
            if (this.listView.getCount() > 0) {
                this.listView.expandGroup(0);
            }
        } catch (Exception e) {
            Log.e("GjjDetailFragment", e.toString());
        }
    }

    /**
     * Page change callbacks take no action.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public boolean canChildScrollUp() {
        // Returning false means the list cannot scroll further up; a list that has not been
        // created yet also reports false.
        boolean canScrollUp = true;
        if (this.listView == null) {
            return false;
        }
        // Before Ice Cream Sandwich the position is checked by hand. The list counts as at the top
        // when it has no children, or when the first visible position is 0 and the first child's
        // top is not above the top padding.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (this.listView instanceof AbsListView) {
                AbsListView absListView = this.listView;
                if (absListView.getChildCount() <= 0 || (absListView.getFirstVisiblePosition() <= 0 && absListView.getChildAt(0).getTop() >= absListView.getPaddingTop())) {
                    canScrollUp = false;
                }
                return canScrollUp;
            } else if (ViewCompat.canScrollVertically(this.listView, -1) || this.listView.getScrollY() > 0) {
                return true;
            } else {
                return false;
            }
        }
        // -1 asks about scrolling up, so this stays true while any content lies above the visible
        // part.
        if (!ViewCompat.canScrollVertically(this.listView, -1)) {
            canScrollUp = false;
        }
        return canScrollUp;
    }
}
