/*
 * Lists service branches for the current city, with the device position added when it is known.
 * onCreate wires a pull-to-refresh layout and a list adapter, asks for location permission and
 * starts a location request behind a loading dialog. onLocationResult stores the outcome in
 * location and locationOk; on success it starts the refresh layout. The refresh listener calls
 * loadBranches, which adds coordinates to the request only when locationOk is true. The branch
 * list response is parsed into GjjLocData items and handed to the adapter.
 */
package com.lormevio.funds;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.widget.ListView;

import com.baidu.location.BDLocation;
import com.lormevio.adapter.BranchAdapter;
import com.lormevio.data.GjjLocData;
import com.lormevio.data.RequestMsg;
import com.lormevio.fundnj.R;
import com.lormevio.nets.LocationHelper;
import com.lormevio.nets.OkHttpUtils;
import com.lormevio.nets.ResponseCallback;
import com.lormevio.ui.RefreshLayout;
import com.lormevio.util.ApiConfig;
import com.lormevio.util.AppUtils;
import com.squareup.okhttp.FormEncodingBuilder;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 附近网点
 */

public class GjjCityBranchActivity extends BaseActivity implements LocationHelper.LocationCallback {
    private static final boolean DEBUG = LormevioFund.DEBUG;
    private BranchAdapter adapter;
    /**
     * Last value passed to onLocationResult; loadBranches reads it only when locationOk is true.
     */
    private BDLocation location;
    /**
     * Stays false until a successful fix, so refreshes before then send only the city code.
     */
    private boolean locationOk;
    private RefreshLayout refreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_city_branch);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("附近网点");
        setSupportActionBar(toolbar);
        this.refreshLayout = (RefreshLayout) findViewById(R.id.refresh_layout);
        this.refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Each pull uses the latest location state.
                loadBranches(locationOk);
            }
        });
        ListView lv = (ListView) findViewById(R.id.list);
        this.adapter = new BranchAdapter(getLayoutInflater());
        lv.setAdapter(this.adapter);
        // The permission request and the location start run back to back. If permission is granted
        // later, onRequestPermissionsResult starts location again.
        LocationHelper helper = LocationHelper.create(this);
        helper.requestLocationPermission(this);
        showLoadingDialog();
        helper.startLocation();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 100. A grant restarts location; a denial is only logged.
        switch (requestCode) {
            case 100:
                // An empty result array counts as a denial.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    if (DEBUG) {
                        Log.i("GjjCityBranchActivity", "MSG_REQUEST_PERMISSION not GRANTED");
                    }
                    return;
                } else {
                    if (DEBUG) {
                        Log.i("GjjCityBranchActivity", "MSG_REQUEST_PERMISSION GRANTED");
                    }
                    // Shows the loading dialog again; onLocationResult dismisses it.
                    showLoadingDialog();
                    LocationHelper.create(this).startLocation();
                    return;
                }
            default:
        }
    }

    private void loadBranches(boolean attachLocation) {
        if (isNetworkAvailable()) {
            FormEncodingBuilder params = new FormEncodingBuilder();
            // The city code is sent on every request; coordinates are added only when asked for.
            params.add("ccitycode", AppUtils.getCityCode());
            if (attachLocation) {
                // Seven decimals with comma grouping and a decimal point whatever the locale, e.g.
                // 1234.5 becomes "1,234.5000000".
                DecimalFormat df = new DecimalFormat("###,##0.0000000", DecimalFormatSymbols.getInstance(Locale.US));
                // d() fills clongitude and c() fills clatitude. Every call shown passes locationOk
                // as attachLocation, so these values come from the last successful fix.
                params.add("clongitude", df.format(this.location.d()));
                params.add("clatitude", df.format(this.location.c()));
            }
            OkHttpUtils.postForm(this, ApiConfig.getInstance().getBranchListUrl(), params, new ResponseCallback() {
                @Override
                public void onResponse(RequestMsg retMsg) {
                    if (DEBUG && retMsg.getResult() != null) {
                        Log.i("GjjCityBranchActivity", retMsg.getResult().toString());
                    }
                    // The refresh spinner is stopped before parsing, so it also ends when the
                    // result is null or the JSON fails to parse.
                    refreshLayout.finishRefresh(null);
                    List<GjjLocData> locs = new ArrayList();
                    try {
                        // A null result returns without touching the adapter, so the previous list
                        // stays on screen.
                        if (retMsg.getResult() == null) {
                            return;
                        }
                        // Expects the result to hold an array at results.list. A missing key
                        // throws JSONException and ends in the catch block with the friendly error
                        // toast, and the adapter keeps its old data.
                        JSONArray fundArray = retMsg.getResult().getJSONObject("results").getJSONArray("list");
                        for (int i = 0; i < fundArray.length(); i++) {
                            JSONObject jloc = (JSONObject) fundArray.get(i);
                            GjjLocData locData = new GjjLocData();
                            locData.fromJson(jloc);
                            locs.add(locData);
                        }
                        adapter.setData(locs, false);
                    } catch (JSONException e) {
                        Log.e("GjjCityBranchActivity", e.toString());
                        showToast(getString(R.string.gjj_friendly_error_toast));
                    }
                }
            });
        } else {
            // With no network nothing is requested, but the refresh indicator is still finished.
            this.refreshLayout.finishRefresh(null);
        }
    }

    @Override
    public void onLocationResult(BDLocation location, boolean success) {
        // Dismisses the loading dialog shown before the location start, whatever the outcome.
        dismissLoadingDialog();
        this.location = location;
        this.locationOk = success;
        // On success with a network, loading is handed to the refresh layout; with no network
        // nothing happens and no message is shown. A failed fix only shows a toast. The list then
        // stays as it is until a pull to refresh, which sends no coordinates.
        if (success) {
            if (isNetworkAvailable()) {
                this.refreshLayout.startRefresh();
                return;
            }
            return;
        }
        showToast("定位失败，请稍后重试");
    }
}
