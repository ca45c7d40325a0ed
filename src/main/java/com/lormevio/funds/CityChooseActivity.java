/*
 * Lists the cities that support queries, loaded from the support-city URL in onCreate. Tapping a
 * city saves its code and name locally and returns it as "entity" with RESULT_OK. The search
 * button passes the current list to SearchCityActivity and closes this screen, so the search sees
 * whatever has loaded so far.
 */
package com.lormevio.funds;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;

import com.lormevio.data.RequestMsg;
import com.lormevio.data.SupportCity;
import com.lormevio.data.SupportCityList;
import com.lormevio.fundnj.R;
import com.lormevio.listadapter.CityAdapter;
import com.lormevio.nets.OkHttpUtils;
import com.lormevio.nets.ResponseCallback;
import com.lormevio.util.ApiConfig;
import com.lormevio.util.AppUtils;
import com.lormevio.util.JsonUtils;

import java.util.ArrayList;

/**
 * 选择城市：支持查询的城市列表，点击保存并返回所选城市（extra "entity"），搜索进入 SearchCityActivity
 */
public class CityChooseActivity extends BaseActivity implements CityAdapter.OnCityClickListener {
    private CityAdapter adapter;
    /**
     * Starts empty, so a search opened before loading finishes gets an empty list. On success it
     * is replaced with a new ArrayList, which can be passed as a Serializable extra.
     */
    private ArrayList<SupportCity.ListEntity> cities = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_city_choose);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.city_choose_title);
        setSupportActionBar(toolbar);
        adapter = new CityAdapter(this, R.layout.list_simple_item);
        adapter.setOnCityClickListener(this);
        ((ListView) findViewById(R.id.city_list)).setAdapter(adapter);
        registerClickListeners(new int[]{R.id.city_search});
        loadCities();
    }

    private void loadCities() {
        showLoadingDialog();
        // Null params means the request carries no form fields.
        OkHttpUtils.postForm(this, ApiConfig.getInstance().getSupportCityUrl(), null, new ResponseCallback() {
            @Override
            public void onResponse(RequestMsg msg) {
                dismissLoadingDialog();
                SupportCityList list = msg.getCode() == 1 && msg.getResult() != null
                        ? JsonUtils.fromJson(String.valueOf(msg.getResult().optJSONObject("results")), SupportCityList.class)
                        : null;
                // On failure it shows desc or the default text and leaves the current list
                // unchanged.
                if (list == null || list.getList() == null) {
                    showToast(msg.getDesc(), R.string.gjj_friendly_error_toast);
                    return;
                }
                cities = new ArrayList<>(list.getList());
                adapter.setCities(cities);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.city_search) {
            Intent intent = new Intent(this, SearchCityActivity.class);
            intent.putExtra("CITY_LIST", cities);
            intent.putExtra("CITY_SEARCH_FROM", 0);
            startActivity(intent);
            // This screen closes as soon as the search opens, so no result from the search comes
            // back here.
            finish();
        }
    }

    @Override
    public void onCityClick(SupportCity.ListEntity city) {
        // Uses the same keys under which FundHomeActivity saves a city chosen from the search
        // page.
        AppUtils.setLocalValue("PARAMS_USER_CITYCODE", city.getCcitycode());
        AppUtils.setLocalValue("PARAMS_USER_CITY", city.getCcityname());
        setResult(RESULT_OK, new Intent().putExtra("entity", city));
        finish();
    }
}
