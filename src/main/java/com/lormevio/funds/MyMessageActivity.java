package com.lormevio.funds;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.lormevio.busevents.MessageEvent;
import com.lormevio.common.BusProvider;
import com.lormevio.fundnj.R;

/**
 * 我的消息：进入即视为已读
 */
public class MyMessageActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_message);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.gjj_my_message_title);
        setSupportActionBar(toolbar);
        BusProvider.getBus().post(new MessageEvent(0));
    }
}
