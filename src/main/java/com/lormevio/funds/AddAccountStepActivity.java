/*
 * Shows a second verification step for binding an account: onCreate builds one text field for each
 * input listed in the step config passed in the Intent, and onClick posts their values, together
 * with the step's login type, city and business type, to the query URL. On success it posts a
 * BusEvent for the bound account and sends a local broadcast. It then either opens
 * GjjQueryActivity or, when launched for a result, just finishes. onCreate must fill `step` and
 * `inputs` before any submit, and it finishes early when the Intent carries no step config.
 */
package com.lormevio.funds;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lormevio.busevents.BusEvent;
import com.lormevio.common.BusProvider;
import com.lormevio.data.GjjAccountData;
import com.lormevio.data.GjjLoginConfig;
import com.lormevio.data.GjjLoginStepConfig;
import com.lormevio.data.RequestMsg;
import com.lormevio.fundnj.R;
import com.lormevio.nets.OkHttpUtils;
import com.lormevio.nets.ResponseCallback;
import com.lormevio.util.ApiConfig;
import com.squareup.okhttp.FormEncodingBuilder;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 绑定账户的第二步验证：填写公积金中心要求补充的信息后再次提交
 */
public class AddAccountStepActivity extends BaseActivity {
    /**
     * Results part of the step config. It is null when the Intent had no config, and in that case
     * onCreate finishes before the submit button is wired.
     */
    private GjjLoginStepConfig.ResultsEntity step;
    private boolean addForResult;
    private int enforceBusinessType;
    /**
     * Holds one field per configured input, in config order. Each field's tag is the form
     * parameter name its value is submitted under.
     */
    private final List<EditText> inputs = new ArrayList<>();

    /**
     * The config is read back with getSerializableExtra, so it travels as a Serializable extra.
     * enforceBusinessType is only passed on to GjjQueryActivity after success.
     */
    public static Intent newIntent(Context context, GjjLoginStepConfig config, boolean addForResult, int enforceBusinessType) {
        Intent intent = new Intent(context, AddAccountStepActivity.class);
        intent.putExtra("PARAM_STEP_CONFIG", config);
        intent.putExtra("PARAM_ADD_ACCOUNT_FOR_RESULT", addForResult);
        intent.putExtra("PARAM_ACCOUNT_ENFORCE_BUSINESS_TYPE", enforceBusinessType);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_account_step);
        GjjLoginStepConfig config = (GjjLoginStepConfig) getIntent().getSerializableExtra("PARAM_STEP_CONFIG");
        step = config == null ? null : config.getResults();
        // A missing flag defaults to false, which means the query page opens after success. A
        // missing business type becomes -1.
        addForResult = getIntent().getBooleanExtra("PARAM_ADD_ACCOUNT_FOR_RESULT", false);
        enforceBusinessType = getIntent().getIntExtra("PARAM_ACCOUNT_ENFORCE_BUSINESS_TYPE", -1);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.gjj_add_account_step_title);
        setSupportActionBar(toolbar);
        // Without a step there is nothing to show or submit. Returning here also skips registering
        // the submit listener, so onClick never runs with a null step.
        if (step == null) {
            finish();
            return;
        }
        ((TextView) findViewById(R.id.step_tip)).setText(step.getTip());
        LinearLayout layout = (LinearLayout) findViewById(R.id.step_inputs);
        if (step.getInput() != null) {
            // Each input becomes a plain text field. Its hint also serves as the toast message in
            // onClick when the field is left empty.
            for (GjjLoginConfig.ResultsEntity.ConfigEntity.InputEntity input : step.getInput()) {
                EditText edit = new EditText(this);
                edit.setHint(input.getHint());
                edit.setInputType(InputType.TYPE_CLASS_TEXT);
                edit.setTag(input.getParamsubmit());
                layout.addView(edit);
                inputs.add(edit);
            }
        }
        registerClickListeners(new int[]{R.id.step_submit});
    }

    @Override
    public void onClick(View v) {
        if (v.getId() != R.id.step_submit) {
            return;
        }
        // The fixed fields go first, with step always "2", followed by one entry per input field.
        FormEncodingBuilder params = new FormEncodingBuilder();
        params.add("clogintype", step.getLparam());
        params.add("city", step.getCity());
        params.add("businessType", String.valueOf(step.getBusinessType()));
        params.add("step", "2");
        // Validation stops at the first field that is empty after trimming, shows its hint, and
        // sends nothing. For example, if field A is blank and field B is filled, only A's hint
        // appears.
        for (EditText edit : inputs) {
            String value = edit.getText().toString().trim();
            if (TextUtils.isEmpty(value)) {
                showToast(String.valueOf(edit.getHint()));
                return;
            }
            params.add((String) edit.getTag(), value);
        }
        showLoadingDialog();
        OkHttpUtils.postForm(this, ApiConfig.getInstance().getQueryUrl(), params, new ResponseCallback() {
            @Override
            public void onResponse(RequestMsg msg) {
                dismissLoadingDialog();
                // Success requires code 1, a non-null result and a "results" object. Any other
                // reply shows the server's desc, or the friendly default text when desc is empty.
                JSONObject results = msg.getCode() == 1 && msg.getResult() != null
                        ? msg.getResult().optJSONObject("results") : null;
                if (results == null) {
                    showToast(msg.getDesc(), R.string.gjj_friendly_error_toast);
                    return;
                }
                GjjAccountData data = new GjjAccountData();
                data.fromJson(results.optJSONObject("accountInfo"));
                // Bus subscribers and local broadcast receivers both learn of the newly bound
                // account before the screen closes.
                BusProvider.getBus().post(new BusEvent(data.getBusinessType(), data.getCaccount(), data.getAddressCode()));
                LocalBroadcastManager.getInstance(AddAccountStepActivity.this)
                        .sendBroadcast(new Intent("ACTION_GJJ_LOGIN_SUCCESS"));
                showToast(R.string.gjj_bind_account_success);
                // When launched for a result, the caller decides what comes next, so the activity
                // only finishes. Otherwise it opens the query page for the new account.
                if (!addForResult) {
                    startActivity(GjjQueryActivity.newHighTypeIntent(AddAccountStepActivity.this,
                            data.getCaccount(), data.getAddressCode(), data.getBusinessType(), enforceBusinessType));
                }
                finish();
            }
        });
    }
}
