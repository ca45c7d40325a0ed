/*
 * Lets a user reset a fund account password. Four labelled input rows collect the account number,
 * ID card number, mobile number and SMS code, and the confirm button posts them to the
 * retrieve-password endpoint. The code button first checks the mobile number. It then asks the
 * server to send a code and starts a 60-second countdown on that button; if the send fails, the
 * countdown is cancelled and restored. The confirm path runs validateInput, then shows loading and
 * disables the button until submitRetrieve's callback re-enables it. countDownHelper is shared by
 * the code request callback, startCountdown and onDestroy.
 */
package com.lormevio.funds;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.lormevio.common.CountDownHelper;
import com.lormevio.data.RequestMsg;
import com.lormevio.fundnj.R;
import com.lormevio.nets.OkHttpUtils;
import com.lormevio.nets.ResponseCallback;
import com.lormevio.util.ApiConfig;
import com.lormevio.util.CollectionUtils;
import com.lormevio.util.StringUtils;
import com.lormevio.util.Validator;
import com.squareup.okhttp.FormEncodingBuilder;

/**
 * @功能 找回密码
 */
public class RetrievePwdActivity extends BaseActivity {

    /**
     * Input fields and buttons of the rows built in initViews; the fields are read again at
     * validation and submit time.
     */
    private EditText accountInput;
    private EditText certificateInput;
    private EditText phoneInput;
    private EditText pinInput;
    private TextView queryButton;
    private TextView getPinButton;
    private TextView confirmButton;

    /**
     * Built anew by each startCountdown call and stays null until a code is first requested, which
     * is why onDestroy checks it.
     */
    private CountDownHelper countDownHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_retrieve_pwd);
        // Shows the keyboard as soon as the form appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        setupToolbar();
        initViews();
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(getString(R.string.retrieve_pwd_title));
    }

    private void initViews() {
        // Each row is an included layout with the same child ids (tv_item_title, et_item_input,
        // btn_item_input), so every lookup is scoped to that row's view rather than the whole
        // activity.
        View accountView = this.findViewById(R.id.include_account);
        TextView tvTitle = (TextView) accountView.findViewById(R.id.tv_item_title);
        tvTitle.setText(R.string.account);
        accountInput = (EditText) accountView.findViewById(R.id.et_item_input);
        accountInput.setHint(R.string.account_hint);
        accountInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Account numbers are numeric input capped at 15 characters.
        accountInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
        queryButton = (TextView) accountView.findViewById(R.id.btn_item_input);
        queryButton.setText(R.string.query_text);
        queryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openQueryCount();
            }
        });

        View certificateView = this.findViewById(R.id.include_certificate);
        TextView certificateTitle = (TextView) certificateView.findViewById(R.id.tv_item_title);
        certificateTitle.setText(R.string.certificate_number);
        certificateInput = (EditText) certificateView.findViewById(R.id.et_item_input);
        certificateInput.setHint(R.string.empty_id_card_hint);
        CollectionUtils.setupIdCardInput(certificateInput);

        View phoneView = this.findViewById(R.id.include_phone);
        TextView phoneTitle = (TextView) phoneView.findViewById(R.id.tv_item_title);
        phoneTitle.setText(R.string.phone_number);
        phoneInput = (EditText) phoneView.findViewById(R.id.et_item_input);
        phoneInput.setHint(R.string.empty_mobile_number_hint);
        phoneInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        CollectionUtils.setupPhoneInput(phoneInput);

        View pinView = this.findViewById(R.id.include_pin);
        TextView pinTitle = (TextView) pinView.findViewById(R.id.tv_item_title);
        pinTitle.setText(R.string.pin_text);
        pinInput = (EditText) pinView.findViewById(R.id.et_item_input);
        pinInput.setHint(R.string.gjj_yzm_hint);
        // SMS codes are capped at six characters; validateInput only checks that this field is
        // non-empty, so a shorter code is still submitted.
        pinInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        pinInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        getPinButton = (TextView) pinView.findViewById(R.id.btn_item_input);
        getPinButton.setText(R.string.get_text);
        getPinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // validateMobile shows its own toast on failure, so nothing else happens here. The
                // countdown starts right after the request is queued, before the server answers,
                // and requestPin's callback undoes it if the send fails.
                if (validateMobile(phoneInput.getText().toString())) {
                    // "1" is the yzmType value this screen sends with the mobile number.
                    requestPin(phoneInput.getText().toString().trim(), "1");
                    startCountdown();
                }
            }
        });

        confirmButton = (TextView) findViewById(R.id.tv_confirm);
        // The click is handled by this activity's onClick, which dispatches on the view id.
        confirmButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_confirm:
                // Loading is shown and the button disabled only after validation passes; the
                // button stays disabled until the submit callback, so a second submission can't
                // start while one is in flight.
                if (validateInput()) {
                    showLoading();
                    confirmButton.setEnabled(false);
                    submitRetrieve(
                            accountInput.getText().toString().trim(),
                            certificateInput.getText().toString().trim(),
                            phoneInput.getText().toString().trim(),
                            pinInput.getText().toString().trim()
                    );
                }
                break;
        }
    }

    /**
     * Posts mobileNo and yzmType to the send-code URL. Response code 1 means sent. Any other code
     * shows a failure toast and cancels, then restores, the timer held by countDownHelper. The
     * click handler calls startCountdown before returning, so the field is set when this callback
     * runs.
     */
    private void requestPin(String phone, String type) {
        String url = ApiConfig.getInstance().getSendPinUrl();
        FormEncodingBuilder params = new FormEncodingBuilder();
        params.add("mobileNo", phone);
        params.add("yzmType", type);
        OkHttpUtils.postForm(this, url, params, new ResponseCallback() {
            @Override
            public void onResult(RequestMsg msgObj) {
                if (msgObj.getCode() == 1) {
                    showToast(R.string.send_mobile_pin_success);
                } else {
                    showToast(R.string.get_mobile_pin_failed);
                    countDownHelper.getTimer().cancel();
                    countDownHelper.getTimer().restore();
                }
            }
        });
    }

    /**
     * 提交找回密码请求
     *
     * @param accountNo 公积金账号
     * @param cardNo    身份证号码，
     * @param mobileNo  手机号，
     * @param pin       验证码，
     */
    private void submitRetrieve(String accountNo, String cardNo, String mobileNo, String pin) {
        // Fields go out as accountNo, cardNo, mobileNo and checkCode, already trimmed by the
        // caller.
        String url = ApiConfig.getInstance().getRetrievePwdUrl();
        FormEncodingBuilder params = new FormEncodingBuilder();
        params.add("accountNo", accountNo);
        params.add("cardNo", cardNo);
        params.add("mobileNo", mobileNo);
        params.add("checkCode", pin);
        OkHttpUtils.postForm(this, url, params, new ResponseCallback() {
            @Override
            public void onResult(RequestMsg msg) {
                // Loading and the disabled button are reset on every result, success or not, so
                // the form is usable again after an error.
                hideLoading();
                confirmButton.setEnabled(true);
                // Code 1 ends the flow by closing the screen. Otherwise the server's desc is
                // passed to showErrorToast, with get_pwd_error_hint as the alternative text.
                if (msg.getCode() == 1) {
                    showToast(R.string.get_pwd_success_hint);
                    finish();
                } else {
                    showErrorToast(msg.getDesc(), R.string.get_pwd_error_hint);
                }
            }
        });
    }

    private void startCountdown() {
        // Counts 60 seconds in 1-second steps on getPinButton, using counting_down_time_left while
        // running and the get text when done. Each request builds a new helper, replacing the
        // previous one in the field.
        countDownHelper = new CountDownHelper.CountDownBuilder(this, getPinButton)
                .setCountSeconds(60).setInterval(1).setCountingTextRes(R.string.counting_down_time_left)
                .setFinishText(getString(R.string.get_text))
                .build();
        countDownHelper.start();
    }

    /**
     * Checks run in order and stop at the first failure, whose toast is the only one shown: empty
     * account, empty ID card, ID card rejected by Validator.isValidBirthDate, invalid mobile
     * (toast from validateMobile), empty code. Returns true only when every check passes.
     */
    private boolean validateInput() {
        boolean result = false;
        if (StringUtils.isEmpty(accountInput.getText().toString())) {
            showToast(R.string.account_hint);
        } else if (StringUtils.isEmpty(certificateInput.getText().toString())) {
            showToast(R.string.empty_id_card_hint);
        } else if (!Validator.isValidBirthDate(certificateInput.getText().toString())) {
            showToast(R.string.invalid_id_card_hint);
        } else if (validateMobile(phoneInput.getText().toString())) {
            if (StringUtils.isEmpty(pinInput.getText().toString())) {
                showToast(R.string.gjj_yzm_hint);
            } else {
                result = true;
            }
        }
        return result;
    }

    /**
     * Returns false with a toast for an empty number or one Validator.isValidMobile rejects; used
     * by both the code button and validateInput.
     */
    private boolean validateMobile(String mobile) {
        boolean result = false;
        if (StringUtils.isEmpty(mobile)) {
            showToast(R.string.empty_mobile_number_hint);
        } else if (!Validator.isValidMobile(mobile)) {
            showToast(R.string.invalid_mobile_number_hint);
        } else {
            result = true;
        }
        return result;
    }

    private void openQueryCount() {
        Intent intent = new Intent(this, QueryCountActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (countDownHelper != null) {
            // Stops a running countdown so it no longer updates getPinButton once the activity is
            // gone.
            countDownHelper.stop();
        }
    }
}
