/*
 * Shows a dialog that asks for a phone number, checks the number on the server, and hands the
 * outcome to LoginDialogs to open the next step. showDialog stores the caller's LoginBoxType in a
 * static field, replaces any dialog tagged "LoginDialogFragment", and passes the phone in the
 * arguments. onCreateView then styles the window, reads that argument, wires the views and
 * prefills the input. A submit tap validates the number locally, saves it and posts it; the
 * response code is mapped to a LoginBoxType, and anything but ERROR opens the next dialog with the
 * stored step as the previous one.
 */
package com.lormevio.funds;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.lormevio.common.SimpleTextWatcher;
import com.lormevio.data.RequestMsg;
import com.lormevio.nets.OkHttpUtils;
import com.lormevio.nets.ResponseCallback;
import com.lormevio.ui.GjjSubmitButton;
import com.lormevio.util.ApiConfig;
import com.lormevio.util.AppUtils;
import com.lormevio.util.LoginDialogs;
import com.lormevio.util.LoginDialogs.LoginBoxType;
import com.lormevio.util.PrefUtils;
import com.lormevio.util.Validator;
import com.lormevio.fundnj.R;
import com.squareup.okhttp.FormEncodingBuilder;

public class LoginBoxFragment extends BaseLoginFragment implements View.OnClickListener {

  // 登录页面可能的样式
  private static LoginBoxType loginStep;
  /**
   * Phone from the "PARAM_PHONE" argument; it is null when the arguments lack it, and it wins over
   * the locally saved number when the input is prefilled.
   */
  private String phone;
  private EditText phoneInput;
  private ImageView clearButton;
  private GjjSubmitButton submitButton;

  /**
   * The order matters: loadArguments must run before fillSavedPhone, which reads phone, and
   * bindViews must run before it, which creates phoneInput and attaches the watcher, so a
   * prefilled number also shows the clear button.
   */
  @Nullable @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState) {
    configureWindow();
    View root = inflater.inflate(R.layout.login_box, container, false);
    loadArguments();
    bindViews(root);
    fillSavedPhone();

    return root;
  }

  private void configureWindow() {
    Window window = getDialog().getWindow();
    if (window != null) {
      window.setWindowAnimations(R.style.dialogEnter);
      window.setBackgroundDrawableResource(R.color.gjj_transparent);
      // SOFT_INPUT_STATE_VISIBLE asks for the keyboard to open together with the dialog.
      window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }
  }

  private void loadArguments() {
    Bundle bundle = getArguments();
    if (bundle != null) {
      phone = bundle.getString("PARAM_PHONE");
    }
  }

  private void bindViews(View view) {
    phoneInput = (EditText) view.findViewById(R.id.login_phone);
    phoneInput.addTextChangedListener(new SimpleTextWatcher() {
      @Override public void afterTextChanged(Editable s) {
        super.afterTextChanged(s);
        // The text is trimmed, so input of only spaces counts as empty and hides the clear button.
        if (s.toString().trim().length() > 0) {
          clearButton.setVisibility(View.VISIBLE);
        } else {
          clearButton.setVisibility(View.GONE);
        }
      }
    });

    submitButton = (GjjSubmitButton) view.findViewById(R.id.login_submit);
    submitButton.bindInput(phoneInput, true);
    submitButton.setOnClickListener(this);

    clearButton = (ImageView) view.findViewById(R.id.iv_phone_clear);
    clearButton.setOnClickListener(this);

    view.findViewById(R.id.dialog_close).setOnClickListener(this);
  }

  /**
   * The saved number is set first and the argument second, so when both are non-empty the argument
   * is what stays; each time the cursor goes to the end of the text.
   */
  private void fillSavedPhone() {
    String recentLoginPhone = AppUtils.getLocalValue("LOCAL_LOGIN_BOX_PHONE_KEY");
    if (!TextUtils.isEmpty(recentLoginPhone)) {
      phoneInput.setText(recentLoginPhone);
      phoneInput.setSelection(recentLoginPhone.length());
    }
    if (!TextUtils.isEmpty(phone)) {
      phoneInput.setText(phone);
      phoneInput.setSelection(phone.length());
    }
  }

  public static void showDialog(final FragmentManager fm, final String phone,
                                LoginBoxType type) {
    // Static, so it is set before any instance exists and every instance reads the latest value;
    // submitPhone passes it on to LoginDialogs as the previous step.
    loginStep = type;
    final FragmentTransaction ft = fm.beginTransaction();
    Fragment prev = fm.findFragmentByTag("LoginDialogFragment");
    // Removing a dialog with the same tag in the same transaction keeps at most one of these
    // dialogs on screen.
    if (prev != null) {
      ft.remove(prev);
    }
    LoginBoxFragment fragment = new LoginBoxFragment();

    Bundle bundle = new Bundle();
    bundle.putString("PARAM_PHONE", phone);
    fragment.setArguments(bundle);

    fragment.show(ft, "LoginDialogFragment");
    // Runs the transaction now, so the dialog is added before this method returns.
    fm.executePendingTransactions();
  }

  @Override public void onClick(View v) {
    switch (v.getId()) {
      case R.id.login_submit:
        submitPhone();
        break;
      case R.id.iv_phone_clear:
        Editable content = phoneInput.getText();
        content.clear();
        break;
      case R.id.dialog_close:
        getDialog().dismiss();
        break;
    }
  }

  private void submitPhone() {
    if (checkNetwork()) {
      final String phone = phoneInput.getText().toString();
      if (!Validator.isValidPhone(phone)) {
        showToast(getString(R.string.gjj_login_phone_error));
      } else {
        // Stored under the key that fillSavedPhone reads, before the request, so the next dialog
        // prefills it even if the request fails.
        AppUtils.setLocalValue("LOCAL_LOGIN_BOX_PHONE_KEY", phone);
        String strUrl = ApiConfig.getInstance().getLoginCheckUrl();
        // 请求登录
        FormEncodingBuilder formBody = new FormEncodingBuilder();
        formBody.add("mobileNo", phone);
        showProgress();
        OkHttpUtils.postForm(getContext(), strUrl, formBody, new ResponseCallback() {
          @Override public void onResponse(final RequestMsg msg) {
            LoginBoxFragment.this.hideProgress();
            // The server's numeric code chooses the next dialog type; ERROR keeps this dialog open
            // and shows the server's description.
            LoginBoxType returnType = LoginBoxType.fromCode(msg.getCode());
            // 不能登录成功，提示用户
            if (returnType == LoginBoxType.ERROR) {
              LoginBoxFragment.this.showToast(msg.getDesc());
            } else {
              LoginDialogs.showLoginDialog(getFragmentManager(), returnType, phone, loginStep, false);
              // The raw response code is kept under "LOGIN_STATE" after the next dialog is
              // requested.
              PrefUtils.putInt("LOGIN_STATE", msg.getCode());
            }
          }
        });
      }
    }
  }
}
