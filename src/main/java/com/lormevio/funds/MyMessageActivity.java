package com.lormevio.funds;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;

import com.lormevio.adapter.MyMessageAdapter;
import com.lormevio.busevents.MessageEvent;
import com.lormevio.common.BusProvider;
import com.lormevio.data.MyMessageData;
import com.lormevio.data.RequestMsg;
import com.lormevio.fundnj.R;
import com.lormevio.nets.OkHttpUtils;
import com.lormevio.nets.ResponseCallback;
import com.lormevio.util.ApiConfig;
import com.lormevio.util.JsonUtils;

import org.json.JSONObject;

/**
 * 我的消息：列出用户的消息，进入即视为已读
 */
public class MyMessageActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_message);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.gjj_my_message_title);
        setSupportActionBar(toolbar);
        ListView list = (ListView) findViewById(R.id.list);
        list.setEmptyView(findViewById(R.id.message_empty));
        final MyMessageAdapter adapter = new MyMessageAdapter(getLayoutInflater());
        list.setAdapter(adapter);
        OkHttpUtils.postForm(this, ApiConfig.getInstance().getMessageListUrl(), null, new ResponseCallback() {
            @Override
            public void onResponse(RequestMsg msg) {
                if (msg.getCode() == 1 && msg.getResult() != null) {
                    JSONObject results = msg.getResult().optJSONObject("results");
                    adapter.setData(JsonUtils.parseList(results == null ? null : results.optJSONArray("list"),
                            MyMessageData.class), false);
                } else {
                    showToast(msg.getDesc(), R.string.gjj_friendly_error_toast);
                }
            }
        });
        BusProvider.getBus().post(new MessageEvent(0));
    }
}
