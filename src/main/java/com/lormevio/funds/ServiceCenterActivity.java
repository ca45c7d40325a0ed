/*
 * Shows every fund service entry, grouped under headers and loaded from the service-center
 * endpoint through the pull-to-refresh layout. When the device is online, the refresh listener
 * calls loadServiceCenter. Its callback parses results.entrys into GjjServiceCenterData groups,
 * and renderServiceGroups builds a header and a four-column grid for each group. Each group's
 * EntryAdapter is kept in serviceAdapters so that onHomeTabUpdateEvent can push tab changes into
 * all of them later.
 */
package com.lormevio.funds;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lormevio.adapter.EntryAdapter;
import com.lormevio.busevents.HomeTabEvent;
import com.lormevio.data.GjjServiceCenterData;
import com.lormevio.data.RequestMsg;
import com.lormevio.data.SourceMsg;
import com.lormevio.fundnj.R;
import com.lormevio.nets.OkHttpUtils;
import com.lormevio.nets.ResponseCallback;
import com.lormevio.ui.RefreshLayout;
import com.lormevio.util.AppUtils;
import com.lormevio.util.ApiConfig;
import com.lormevio.util.CollectionUtils;
import com.lormevio.util.JsonUtils;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @功能 公积金服务中心
 */
public class ServiceCenterActivity extends BaseActivity {
    /**
     * Holds the per-group views; cleared and refilled on each successful load that returns groups.
     */
    private LinearLayout groupLayout;

    /**
     * One adapter per rendered group, in group order; cleared together with groupLayout so it
     * never holds adapters of removed groups.
     */
    private List<EntryAdapter> serviceAdapters = new ArrayList<>();

    private RefreshLayout refreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_center);
        setupToolbar();
        initViews();
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("全部服务");
        setSupportActionBar(toolbar);
    }

    private void initViews() {
        refreshLayout = (RefreshLayout) findViewById(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // When offline no request is sent and the spinner is stopped.
                if (isNetworkAvailable()) {
                    loadServiceCenter();
                } else {
                    refreshLayout.finishRefresh(null);
                }
            }
        });
        // The screen starts in the refreshing state.
        refreshLayout.startRefresh();

        groupLayout = (LinearLayout) findViewById(R.id.group_layout);
    }

    private void loadServiceCenter() {
        // Sends the current skin type and the app's source channel as form fields; the groups are
        // read from results.entrys in the response.
        SourceMsg sourceMsg = AppUtils.getUmengSourceMsg();
        String url = ApiConfig.getInstance().getServiceCenterUrl();
        FormEncodingBuilder form = new FormEncodingBuilder();
        form.add("skin", String.valueOf(LormevioFund.getSkinType()));
        form.add("channel", sourceMsg.getUmengChannel());
        OkHttpUtils.postForm(this, url, form, new ResponseCallback() {
            @Override
            public void onResult(RequestMsg msgObj) {
                // The spinner stops on every result before the code is checked, so an error
                // doesn't leave it spinning.
                refreshLayout.finishRefresh(null);
                if (msgObj.getCode() == 1) {
                    JSONObject resultObject = JsonUtils.getJsonObject(msgObj.getResult(), "results");
                    JSONArray groups = JsonUtils.getJsonArray(resultObject, "entrys");
                    // A missing entrys array leaves the groups already on screen, with no message
                    // shown.
                    if (groups != null) {
                        List<GjjServiceCenterData> groupData = JsonUtils.parseList(groups.toString(), GjjServiceCenterData.class);
                        renderServiceGroups(groupData);
                    }
                } else {
                    showErrorToast(msgObj.getDesc(), R.string.gjj_friendly_error_toast);
                }
            }
        });
    }

    /**
     * 首页标签更新时刷新各分组的服务入口
     * @param event
     */
    @Subscribe
    public void onHomeTabUpdateEvent(HomeTabEvent event) {
        // Every group's adapter gets the new loan-page state and is redrawn.
        if (serviceAdapters != null && serviceAdapters.size() > 0) {
            for (EntryAdapter adapter : serviceAdapters) {
                adapter.refreshLoanPageState(event);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Does nothing for a null or empty list, keeping whatever was drawn before. Otherwise it
     * removes all previous group views and adapters first, so repeated refreshes don't stack
     * duplicate groups.
     */
    private void renderServiceGroups(List<GjjServiceCenterData> groupData) {
        if (!CollectionUtils.isEmpty(groupData)) {
            FundMainEntrysFragment.EntryMode entryMode;
            // Skin 0 uses the default entry style; any other skin uses the multicolour style.
            if (LormevioFund.getSkinType() == 0) {
                entryMode = FundMainEntrysFragment.EntryMode.Default;
            } else {
                entryMode = FundMainEntrysFragment.EntryMode.MultColor;
            }
            groupLayout.removeAllViews();
            serviceAdapters.clear();
            for (GjjServiceCenterData data : groupData) {
                View groupView = LayoutInflater.from(this).inflate(R.layout.group_service_center_item, null);
                TextView groupHeader = (TextView) groupView.findViewById(R.id.gjj_service_header);
                RecyclerView serviceEntry = (RecyclerView) groupView.findViewById(R.id.gjj_service_entry);
                // Top padding depends on the style: multicolour uses the divider height and
                // default uses the divider margin; the bottom padding is the divider height in
                // both cases.
                if (entryMode != FundMainEntrysFragment.EntryMode.Default) {
                    serviceEntry.setPadding(0, getResources().getDimensionPixelSize(R.dimen.gjj_common_divier_height), 0, getResources().getDimensionPixelSize(R.dimen.gjj_common_divier_height));
                } else {
                    serviceEntry.setPadding(0, getResources().getDimensionPixelSize(R.dimen.gjj_divider_margin), 0, getResources().getDimensionPixelSize(R.dimen.gjj_common_divier_height));
                }
                groupHeader.setText(data.getFirsttitle());
                groupLayout.addView(groupView);
                // Four entries per row.
                serviceEntry.setLayoutManager(new GridLayoutManager(this, 4));
                // Each group gets a new adapter, registered in serviceAdapters so later tab events
                // reach it.
                EntryAdapter entryAdapter = new EntryAdapter(this, getSupportFragmentManager(), null, entryMode);
                serviceAdapters.add(entryAdapter);
                serviceEntry.setAdapter(entryAdapter);
                serviceEntry.setItemAnimator(new DefaultItemAnimator());
                //item出现动画
                Animation animation_slide_in_bottom = AnimationUtils.loadAnimation(this, R.anim.bottom_in);
                LayoutAnimationController lac = new LayoutAnimationController(animation_slide_in_bottom);
                // Each item starts its slide-in 0.4 of the animation's duration after the previous
                // one, in normal order.
                lac.setDelay(0.4f);
                lac.setOrder(LayoutAnimationController.ORDER_NORMAL);
                serviceEntry.setLayoutAnimation(lac);
                // Items are set last, after the adapter and layout animation are attached.
                entryAdapter.setItems(data.getContent());
            }
        }
    }

}
