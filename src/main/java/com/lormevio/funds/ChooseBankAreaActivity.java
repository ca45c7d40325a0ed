/*
 * Two-level picker on a single ListView. It first shows province names, then the city array of the
 * tapped province, and returns both as BANK_PROVINCE and BANK_CITY with RESULT_OK. The chosen
 * province is kept in a field between the two taps.
 */
package com.lormevio.funds;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lormevio.fundnj.R;

/**
 * 选择贷款所在地：先选省份，再选城市，返回 BANK_PROVINCE 与 BANK_CITY
 */
public class ChooseBankAreaActivity extends BaseActivity {
    /**
     * Indexed by province position, so the order must match R.array.area_provinces. For example,
     * tapping position 2 loads area_cities_zhejiang.
     */
    private static final int[] CITY_ARRAYS = {R.array.area_cities_beijing, R.array.area_cities_shanghai,
            R.array.area_cities_zhejiang, R.array.area_cities_guangdong, R.array.area_cities_jiangsu};

    private ListView list;
    private String province;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_bank_area);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.hint_loan_choose_city);
        setSupportActionBar(toolbar);
        list = (ListView) findViewById(R.id.area_list);
        showProvinces();
    }

    private void showProvinces() {
        final String[] provinces = getResources().getStringArray(R.array.area_provinces);
        list.setAdapter(new ArrayAdapter<>(this, R.layout.list_simple_item, provinces));
        // Each level replaces both the adapter and the click listener. After a province is tapped,
        // the list shows only cities until a city is picked.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                province = provinces[position];
                showCities(getResources().getStringArray(CITY_ARRAYS[position]));
            }
        });
    }

    /**
     * The array is final so that the listener reads exactly the array it displays.
     */
    private void showCities(final String[] cities) {
        list.setAdapter(new ArrayAdapter<>(this, R.layout.list_simple_item, cities));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The province stored at the first tap is returned together with the tapped city.
                setResult(RESULT_OK, new Intent().putExtra("BANK_PROVINCE", province)
                        .putExtra("BANK_CITY", cities[position]));
                finish();
            }
        });
    }
}
