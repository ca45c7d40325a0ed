/*
 * Second login step: the user enters the code sent to the phone number from the intent, and the
 * activity posts it together with device details and push identifiers. On code 1 it stores appId,
 * accessToken and the phone, announces the login by local broadcast and event bus, opens
 * FundHomeActivity and finishes. A Timer ticks each second on its own thread and posts message
 * 10002 to a main-thread Handler, which counts down from 60 and makes the resend button clickable
 * at zero. resendCode asks for a new code with a signed form and restarts the countdown when the
 * server answers 1.
 */
package com.lormevio.funds;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lormevio.busevents.LoginEvent;
import com.lormevio.common.BusProvider;
import com.lormevio.data.RequestMsg;
import com.lormevio.nets.OkHttpUtils;
import com.lormevio.nets.ResponseCallback;
import com.lormevio.push.util.DeviceUtils;
import com.lormevio.push.util.PushUtils;
import com.lormevio.util.ApiConfig;
import com.lormevio.util.AppUtils;
import com.lormevio.fundnj.R;
import com.squareup.okhttp.FormEncodingBuilder;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginConfirmActivity extends BaseActivity implements View.OnClickListener {

  // 验证码框和确认登录按钮
  private EditText codeInput;
  private TextView confirmButton, resendButton;

  // 登录签名相关参数
  private String phoneNumber;

  private Timer countdownTimer;
  /**
   * Seconds left before a resend is allowed; 0 means the resend button is clickable.
   */
  private int countdown = 60;
  /**
   * Built with no Looper argument, so it runs on the thread that creates the activity, the main
   * thread; this lets the Timer thread change views by sending message 10002 here.
   */
  private Handler countdownHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      switch (msg.what) {
        case 10002:
          // The first tick fires at once, so 60 becomes 59 and the label shows "59秒"; the tick at
          // about 59 seconds takes 1 to 0, which stops the timer and restores the send-code text.
          countdown--;
          if (countdown <= 0) {
            countdownTimer.cancel();
            // Cancelling the timer does not remove a message that is already queued, and such a
            // message would take the count below zero; clamping keeps it at 0.
            countdown = 0;
            resendButton.setText(getString(R.string.gjj_login_sendcode_text));
          } else {
            resendButton.setText(countdown + "秒");
          }
          // Runs on every tick, so the button is enabled only on the tick that reaches zero.
          updateResendButton();
          break;
        default:
          break;
      }
    }
  };

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_login_confirm);

    handleIntent(getIntent());

    initViews();
    startCountdown();
  }

  /**
   * Stops the timer and drops any queued tick so the Handler no longer updates views after the
   * activity is destroyed.
   */
  @Override protected void onDestroy() {
    super.onDestroy();
    if (countdownTimer != null) {
      countdownTimer.cancel();
      countdownTimer = null;
    }
    countdownHandler.removeMessages(10002);
  }

  /**
   * Only the phone number is replaced; the views, the typed code and the running countdown are
   * left as they are.
   */
  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    handleIntent(intent);
  }

  private void initViews() {
    setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
    getSupportActionBar().setTitle(getString(R.string.gjj_login_title));

    codeInput = (EditText) findViewById(R.id.login_securitycode);
    confirmButton = (TextView) findViewById(R.id.login_confirm);
    confirmButton.setOnClickListener(this);

    resendButton = (TextView) findViewById(R.id.resend_btn);
    resendButton.setOnClickListener(this);

    codeInput.addTextChangedListener(new TextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {
        // The trimmed code needs at least four characters before the confirm button becomes
        // clickable and turns green; three or fewer greys it out again.
        if (s.toString().trim().length() > 3) {
          confirmButton.setClickable(true);
          confirmButton.setBackgroundResource(R.drawable.gjj_login_submit_green_selector);
          confirmButton.setTextColor(
              ContextCompat.getColor(LoginConfirmActivity.this, R.color.gjj_white));
        } else {
          confirmButton.setClickable(false);
          confirmButton.setTextColor(ContextCompat.getColor(LoginConfirmActivity.this,
              R.color.gjj_login_submit_disabled_color));
          confirmButton.setBackgroundResource(R.drawable.gjj_login_submit_disabled);
        }
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }
    });
    findViewById(R.id.login_protocol).setOnClickListener(this);
  }

  /**
   * A null intent keeps the earlier number, while an intent without the extra sets it to null.
   */
  @Override protected void handleIntent(Intent intent) {
    if (intent != null) {
      phoneNumber = intent.getStringExtra("PARAM_PHONE_KEY");
    }
  }

  @Override
  public void onClick(View v) {
    Intent intent;
    switch (v.getId()) {
      case R.id.login_confirm:
        // 提交登录信息
        confirmLogin();
        break;
      case R.id.login_protocol:
        intent = new Intent(this, WebActivity.class);
        intent.putExtra("WEBPAGE_TITLE", "用户协议");
        intent.putExtra("WEBPAGE_URL", "http://articles.example/gongjijinwenzhang/2016/0117/673.html");
        startActivity(intent);
        break;
      case R.id.resend_btn:
        resendCode();
        break;
      default:
        break;
    }
  }

  private void confirmLogin() {
    if (checkNetwork()) {
      // The code is trimmed, so input of only spaces counts as empty and shows the error instead
      // of posting.
      String securityCode = codeInput.getText().toString().trim();
      if (TextUtils.isEmpty(securityCode)) {
        showToast(R.string.please_input_pin);
        codeInput.setError(getString(R.string.please_input_pin));
      } else {
        showProgress();
        FormEncodingBuilder formBody = new FormEncodingBuilder();
        formBody.add("yzm", securityCode);
        // 同时提交登录关联手机号码
        formBody.add("mobileNo", phoneNumber);

        formBody.add("cdevicemodel", Build.MODEL); // 设备型号
        formBody.add("cdeviceos", Build.VERSION.RELEASE); // 系统版本
        formBody.add("cdevicebrand", Build.BRAND); // 手机品牌
        formBody.add("cdeviceimei", DeviceUtils.getImei(this)); // IMEI信息
        // Sent as width and height in pixels joined by "*", for example "1080*1920".
        formBody.add("cdeviceresolution", getResources().getDisplayMetrics().widthPixels +
                "*" + getResources().getDisplayMetrics().heightPixels); // 屏幕分辨率

        // 推送相关信息
        formBody.add("cgetuiid", PushUtils.getGetuiId(this));
        formBody.add("cxmid", PushUtils.getXiaomiId(this));
        formBody.add("chwid", PushUtils.getHuaweiId(this));
        // The FundsConfig flag is sent as "1" when true and "0" when false.
        formBody.add("islongpackage", FundsConfig.IS_LONG_PACKAGE ? "1" : "0");

        showProgress();
        OkHttpUtils.postForm(this, ApiConfig.getInstance().getLoginUrl(), formBody, new ResponseCallback() {
          @Override
          public void onResponse(RequestMsg msg) {
            hideProgress();
            try {
              if (msg.getCode() == 1) {
                // getJSONObject throws JSONException when "results" is missing; the catch below
                // only logs it, so the screen stays open with the progress already hidden, while
                // optString yields "" for a missing appId or accessToken.
                JSONObject object = msg.getResult().getJSONObject("results");

                String appId = object.optString("appId");
                String accessToken = object.optString("accessToken");
                AppUtils.setLocalValue("appId", appId);
                AppUtils.setLocalValue("accessToken", accessToken);

                AppUtils.setLocalValue("LOCAL_USER_INFO_MOBILENO_KEY", phoneNumber);
                AppUtils.setLocalValue("LOCAL_USER_PHONE_KEY", phoneNumber);

                // 执行后续登录操作
                LocalBroadcastManager.getInstance(LoginConfirmActivity.this)
                    .sendBroadcast(new Intent("MSG_LOGIN_SUCCESS"));
                showToast(getString(R.string.gjj_login_success));
                Intent intent = new Intent(LoginConfirmActivity.this, FundHomeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

                LoginEvent event = new LoginEvent();
                BusProvider.getBus().post(event);
                AppUtils.sendInitialMessage(getApplicationContext(), "");
                // Finishing last means the broadcast, the bus event and the new home activity all
                // happen first.
                finish();
              } else {
                // Any code other than 1 leaves the screen open so the user can try again.
                showToast(msg.getDesc(), R.string.gjj_friendly_error_toast);
              }
            } catch (JSONException jsonE) {
              Log.e("LoginConfirmActivity", jsonE.toString());
            }
          }
        });
      }
    }
  }

  private void resendCode() {
    if (checkNetwork()) {
      FormEncodingBuilder formBody = new FormEncodingBuilder();
      formBody.add("mobileNo", phoneNumber);

      // The signature covers "mobileNo=<phone>&timestamp=<ms>&key=<key>" in this fixed order. The
      // timestamp field sent below must be this same value, so it is read once.
      formBody.add("key", "YOUR_SIGN_KEY");
      long timestamp = System.currentTimeMillis();
      StringBuilder params = new StringBuilder();
      params.append("mobileNo").append("=").append(phoneNumber).append("&");
      params.append("timestamp").append("=").append(timestamp).append("&");
      params.append("key").append("=").append("YOUR_SIGN_KEY");
      formBody.add("signMsg", AppUtils.hashString(params.toString(), true));
      formBody.add("timestamp", String.valueOf(timestamp));

      showProgress();
      OkHttpUtils.postForm(this, ApiConfig.getInstance().getSendCodeUrl(), formBody, new ResponseCallback() {

        @Override
        public void onResponse(RequestMsg msg) {
          hideProgress();
          // On success the countdown restarts from 60; startCountdown cancels the old timer first,
          // so only one timer ticks.
          if (msg.getCode() == 1) {
            showToast(msg.getDesc(), R.string.send_pin_success);
            startCountdown();
          } else {
            showToast(msg.getDesc(), R.string.gjj_friendly_error_toast);
          }
        }
      });
    }
  }

  /**
   * Resets the count and cancels any earlier timer before a new one starts, so two timers never
   * decrement the same counter.
   */
  private void startCountdown() {
    countdown = 60;
    if (countdownTimer != null) {
      countdownTimer.cancel();
      countdownTimer = null;
    }
    TimerTask task = new TimerTask() {
      public void run() {
        PowerManager pm = null;
        PowerManager.WakeLock wl = null;
        try {
          pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
          // A partial wake lock is held only while the tick message is posted; the finally block
          // releases it even if posting throws.
          wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LoginConfirmActivity");
          wl.acquire();
          Message msg = countdownHandler.obtainMessage(10002);
          countdownHandler.sendMessage(msg);
        } finally {
          if (wl != null)
            wl.release();
        }
      }
    };

    countdownTimer = new Timer();
    // No initial delay and a one-second period, so the label updates at once and then once a
    // second.
    countdownTimer.schedule(task, 0, 1000);
  }

  /**
   * Clickable with the green style only at zero; above zero the button is not clickable and uses
   * the disabled colours.
   */
  private void updateResendButton() {
    if (countdown <= 0) {
      resendButton.setClickable(true);
      resendButton.setTextColor(
          ContextCompat.getColor(this, R.color.gjj_white));
      resendButton.setBackgroundResource(R.drawable.gjj_login_submit_green_selector);
    } else {
      resendButton.setClickable(false);
      resendButton.setBackgroundResource(R.drawable.gjj_login_sendcode_disabled);
      resendButton.setTextColor(
          ContextCompat.getColor(this, R.color.gjj_login_sendcode_disabled_color));
    }
  }
}
