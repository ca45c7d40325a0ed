package com.lormevio.funds;

import android.os.Bundle;

import com.lormevio.util.ApiConfig;

/**
 * 在线客服对话（客服网页）
 */
public class MessageTalkActivity extends WebActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra(WEBPAGE_TITLE, "在线客服");
        getIntent().putExtra(WEBPAGE_URL, ApiConfig.SERVER_URL + "chat/index.html");
        super.onCreate(savedInstanceState);
    }
}
