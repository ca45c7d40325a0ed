package com.lormevio.funds;

import android.os.Bundle;

import com.lormevio.util.ApiConfig;

/**
 * 查询公积金账号：公积金中心的账号查询页面（网页）
 */
public class QueryCountActivity extends WebActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra(WEBPAGE_TITLE, "查询公积金账号");
        getIntent().putExtra(WEBPAGE_URL, ApiConfig.SERVER_URL + "gjj/querycount.html");
        super.onCreate(savedInstanceState);
    }
}
