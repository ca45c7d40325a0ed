package com.lormevio.funds;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;

import com.lormevio.busevents.NicknameChangeEvent;
import com.lormevio.common.BusProvider;
import com.lormevio.data.RequestMsg;
import com.lormevio.fundnj.R;
import com.lormevio.nets.OkHttpUtils;
import com.lormevio.nets.ResponseCallback;
import com.lormevio.util.ApiConfig;
import com.squareup.okhttp.FormEncodingBuilder;

/**
 * 修改昵称
 */
public class UserNicknameActivity extends BaseActivity {
    private EditText nicknameInput;

    public static void start(Context context, String nickname) {
        Intent intent = new Intent(context, UserNicknameActivity.class);
        intent.putExtra("PARAM_NICKNAME", nickname);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_nickname);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.gjj_user_nickname_title);
        setSupportActionBar(toolbar);
        nicknameInput = (EditText) findViewById(R.id.nickname_input);
        nicknameInput.setText(getIntent().getStringExtra("PARAM_NICKNAME"));
        registerClickListeners(new int[]{R.id.nickname_save});
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.nickname_save) {
            final String nickname = nicknameInput.getText().toString().trim();
            if (nickname.length() == 0) {
                showToast(R.string.gjj_user_nickname_empty);
                return;
            }
            FormEncodingBuilder params = new FormEncodingBuilder();
            params.add("cnickname", nickname);
            showLoading();
            OkHttpUtils.postForm(this, ApiConfig.getInstance().getModifyNicknameUrl(), params, new ResponseCallback() {
                @Override
                public void onResponse(RequestMsg msg) {
                    hideLoading();
                    if (msg.getCode() == 1) {
                        BusProvider.getBus().post(new NicknameChangeEvent(nickname));
                        finish();
                    } else {
                        showToast(msg.getDesc(), R.string.gjj_friendly_error_toast);
                    }
                }
            });
        }
    }
}
