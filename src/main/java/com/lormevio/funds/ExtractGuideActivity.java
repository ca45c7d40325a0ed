/*
 * Opens the extract guide web page for a city by writing the title and URL into its own Intent
 * before calling WebActivity's onCreate.
 */
package com.lormevio.funds;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lormevio.util.ApiConfig;
import com.lormevio.util.AppUtils;

/**
 * 提取指南（指南网页，按城市）
 */
public class ExtractGuideActivity extends WebActivity {

    public static Intent getStartIntent(Context context, String cityCode, String balance) {
        Intent intent = new Intent(context, ExtractGuideActivity.class);
        intent.putExtra("PARAM_CITY_CODE", cityCode);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String city = getIntent().getStringExtra("PARAM_CITY_CODE");
        getIntent().putExtra(WEBPAGE_TITLE, "提取指南");
        // When the Intent has no city code, it falls back to AppUtils.getCityCode(). For example,
        // code X gives SERVER_URL + "guide/extract.html?city=X".
        getIntent().putExtra(WEBPAGE_URL, ApiConfig.SERVER_URL + "guide/extract.html?city="
                + (city == null ? AppUtils.getCityCode() : city));
        super.onCreate(savedInstanceState);
    }
}
