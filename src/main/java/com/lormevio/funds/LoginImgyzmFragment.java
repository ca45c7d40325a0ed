/*
 * Dialog that shows an image fetched from the server for the given phone number and collects a
 * four-digit answer in four one-character boxes. A typed digit moves focus forward and Delete
 * moves it back; a digit in the fourth box joins all boxes and posts them with a signed form to
 * the send-code endpoint. showDialog records the LoginBoxType in a static field that
 * submitImageCode sends as yzmType; on code 1 the NORMAL_SENDSMS dialog is opened through
 * LoginDialogs and this one closes. On other codes with a description, the boxes are cleared for
 * another try, except that code 1002 closes the dialog.
 */
package com.lormevio.funds;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Selection;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lormevio.common.SimpleTextWatcher;
import com.lormevio.data.RequestMsg;
import com.lormevio.nets.OkHttpUtils;
import com.lormevio.nets.ResponseCallback;
import com.lormevio.util.ApiConfig;
import com.lormevio.util.AppUtils;
import com.lormevio.util.LoginDialogs;
import com.lormevio.util.LoginDialogs.LoginBoxType;
import com.lormevio.fundnj.R;
import com.facebook.drawee.view.SimpleDraweeView;
import com.squareup.okhttp.FormEncodingBuilder;

import java.util.ArrayList;

/**
 * 让用户正确输入图片的验证码
 */

public class LoginImgyzmFragment extends BaseLoginFragment implements View.OnClickListener {

  /**
   * Static, so it is set by showDialog before the fragment is created and read later in
   * submitImageCode and its response callback.
   */
  private static LoginBoxType yzmType;

  /**
   * Boxes in on-screen order, so list index i is box i; advanceCodeFocus and focusPreviousInput
   * rely on this.
   */
  private ArrayList<EditText> codeInputs = new ArrayList<>();
  private String phone;
  private LinearLayout codeContainer;
  private SimpleDraweeView captchaImage;

  @Nullable @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState) {
    Window window = getDialog().getWindow();
    window.setWindowAnimations(R.style.dialogEnter);

    Bundle bundle = getArguments();
    // Arguments are put in place by showDialog.
    phone = bundle.getString("PARAM_PHONE");

    View root = inflater.inflate(R.layout.login_imgyzm, container, false);
    root.findViewById(R.id.dialog_close).setOnClickListener(this);
    TextView refreshImage = (TextView) root.findViewById(R.id.yzm_refresh);
    refreshImage.setText(Html.fromHtml(getString(R.string.gjj_yzm_refresh)));
    refreshImage.setOnClickListener(this);

    captchaImage = (SimpleDraweeView) root.findViewById(R.id.login_imgyzm);
    // The random "rn" value gives each load a distinct URL, so an image cached under an earlier
    // URL is not shown again.
    captchaImage.setImageURI(Uri.parse(ApiConfig.getInstance().getImageCodeUrl() + "?rn=" + Math.random() +
            "&mobileNo=" + phone));

    // 设置4个EditText属性
    codeContainer = (LinearLayout) root.findViewById(R.id.phone_yzm_linear);
    for (int i = 0; i < 4; i++) {
      final int index = i;
      final EditText input = new EditText(getContext());
      // Zero width with weight 1 splits the row into four equal boxes, each 40dp high with a 10dp
      // gap on its right.
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
              AppUtils.dpToPx(getContext(), 40));
      params.weight = 1;
      params.setMargins(0, 0, AppUtils.dpToPx(getContext(), 10), 0);
      input.setLayoutParams(params);
      params.gravity = Gravity.CENTER;
      input.setInputType(InputType.TYPE_CLASS_NUMBER);
      input.setBackgroundResource(R.drawable.gjj_edit_bg);
      input.setGravity(Gravity.CENTER);
      input.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
      input.setTextColor(ContextCompat.getColor(getContext(),
              R.color.gjj_item_title));

      input.addTextChangedListener(new SimpleTextWatcher(){
        @Override
        public void afterTextChanged(Editable s) {
          super.afterTextChanged(s);
          // More than one character keeps only the first. For example, if a box holds "3" and "7"
          // is typed after it, the text "37" becomes "3", and a selection end of 2 is clamped to
          // the new length 1.
          if (s.length() > 1) {
            int pos = Selection.getSelectionEnd(s);
            String firstChar = s.toString().substring(0, 1);
            input.setText(firstChar);
            s = input.getText();
            Selection.setSelection(s, pos > s.length() ? s.length() : pos);
          } else if (s.length() == 1) {
            // One digit moves focus to the next box. On the last box it submits instead. A
            // shortened paste has already done so through the nested call that its setText made.
            advanceCodeFocus(index);
          }
        }
      });

      input.setOnKeyListener(new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
          boolean result = false;
          // Delete clears this box and the previous one, then moves focus back, once per press
          // (on key down). Returning true consumes the key.
          if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Clearing fires the watcher with length 0, which matches neither branch there, so
            // focus moves only through focusPreviousInput.
            codeInputs.get(index).setText("");
            focusPreviousInput(index);
            result = true;
          }
          return result;
        }
      });

      codeContainer.addView(input);
      codeInputs.add(input);
    }

    return root;
  }

  // 如果向后迭代，则将焦点向前一个Text
  private void focusPreviousInput(int index) {
    // Box 0 has no previous box, so Delete there only clears it; the size check keeps index - 1
    // and index within the list.
    if (index > 0 && codeInputs.size() > index) {
      codeInputs.get(index - 1).setText("");
      codeInputs.get(index - 1).requestFocus();
    }
  }

  // 如果某个Text已经输入了一个字符，则将焦点向后一个Text
  private void advanceCodeFocus(int index) {
    int dstPosition = index + 1;
    // Index 3 is the last of the four boxes. A digit in boxes 0 to 2 moves focus on; a digit in
    // box 3 joins all texts in order, so "4","0","7","2" gives "4072", and an empty earlier box
    // adds nothing, which makes the result shorter.
    if (dstPosition <= 3) {
      codeInputs.get(dstPosition).requestFocus();
    } else {
      // 动态计算图片验证码
      StringBuilder yzm = new StringBuilder();
      for (EditText input : codeInputs) {
        yzm.append(input.getText().toString());
      }
      submitImageCode(yzm.toString());
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Waits 200 ms after resume before asking for the keyboard on the first box.
    codeContainer.postDelayed(new Runnable() {
      @Override
      public void run() {
        // 自动弹出键盘
        AppUtils.showSoftInput(getContext(), codeInputs.get(0));
      }
    }, 200L);
  }

  @Override public void onClick(final View v) {
    switch (v.getId()) {
      case R.id.yzm_refresh:
        // A new random value loads a new image; every box is then cleared and focus goes back to
        // the first box.
        captchaImage.setImageURI(Uri.parse(ApiConfig.getInstance().getImageCodeUrl() + "?rn=" + Math.random() +
                "&mobileNo=" + phone));
        for (EditText input : codeInputs) {
          input.setText("");
          // 更新验证码之后，光标重置到第一个文本框
          codeInputs.get(0).requestFocus();
          codeContainer.post(new Runnable() {
            @Override
            public void run() {
              AppUtils.showSoftInput(getContext(), codeInputs.get(0));
            }
          });
        }
        break;
      case R.id.dialog_close:
        dismiss();
        break;
    }
  }

  private void submitImageCode(String imgCode) {
    if (checkNetwork()) {
      if (TextUtils.isEmpty(imgCode)) {
        showToast("请输入验证码");
      } else {
        // 针对图片验证码申请短信验证码
        FormEncodingBuilder formBody = new FormEncodingBuilder();
        formBody.add("mobileNo", phone);
        // "1" for FORGET_PWD and "0" for any other type, including a null field.
        formBody.add("yzmType", yzmType == LoginBoxType.FORGET_PWD ? "1" : "0");
        formBody.add("imgYzm", imgCode);
        formBody.add("key", "YOUR_SIGN_KEY");
        // The timestamp is read once, so the signed string and the sent timestamp field carry the
        // same value; the signed string covers mobileNo, timestamp and key only, not imgYzm or
        // yzmType.
        long timestamp = System.currentTimeMillis();
        StringBuilder params = new StringBuilder();
        params.append("mobileNo").append("=").append(phone).append("&");
        params.append("timestamp").append("=").append(timestamp).append("&");
        params.append("key").append("=").append("YOUR_SIGN_KEY");
        formBody.add("signMsg", AppUtils.hashString(params.toString(), true));
        formBody.add("timestamp", String.valueOf(timestamp));

        String strUrl = ApiConfig.getInstance().getSendCodeUrl();
        showProgress();
        OkHttpUtils.postForm(getContext(), strUrl, formBody,
                new ResponseCallback() {
                  @Override
                  public void onResponse(final RequestMsg msg) {
                    hideProgress();
                    // Every branch below opens the NORMAL_SENDSMS dialog with yzmType as the
                    // previous step, and this dialog is dismissed afterwards.
                    if (msg.getCode() == 1) {
                      // 短信验证码申请成功，弹出下一个对话框
                      if (yzmType == LoginBoxType.IMG_YZM) {
                        LoginDialogs.showLoginDialog(getFragmentManager(), LoginBoxType.NORMAL_SENDSMS,
                                phone, yzmType, true);
                      } else if (yzmType == LoginBoxType.IMGYZM_AND_HINT_PWD) {
                        LoginDialogs.showLoginDialog(getFragmentManager(), LoginBoxType.NORMAL_SENDSMS,
                                phone, yzmType, true);
                      } else {
                        LoginDialogs.showLoginDialog(getFragmentManager(), LoginBoxType.NORMAL_SENDSMS,
                                phone, yzmType, true);
                      }
                      dismiss();
                    } else {
                      // With no description, only a generic toast is shown and the typed digits
                      // stay.
                      if (TextUtils.isEmpty(msg.getDesc())) {
                        showToast(getString(R.string.gjj_friendly_error_toast));
                      } else {
                        // Code 1002 closes the dialog; any other failure clears the boxes, focuses
                        // the first one and asks for the keyboard after 200 ms; the description is
                        // shown as a toast either way.
                        if (msg.getCode() != 1002) {
                          for (EditText input : codeInputs) {
                            input.setText("");
                          }
                          codeInputs.get(0).requestFocus();
                          codeInputs.get(0).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                              AppUtils.showSoftInput(getContext(), codeInputs.get(0));
                            }
                          }, 200L);
                        } else {
                          dismiss();
                        }
                        showToast(msg.getDesc());
                      }
                    }
                  }
                });
      }
    }
  }

  public static void showDialog(final FragmentManager fm, final
  String phone, LoginBoxType type) {
    // Set before the new instance exists; the static field is read by whichever instance submits
    // next.
    yzmType = type;
    final FragmentTransaction ft = fm.beginTransaction();
    Fragment prev = fm.findFragmentByTag("LoginDialogFragment");
    if (prev != null) {
      ft.remove(prev);
    }
    LoginImgyzmFragment fragment = new LoginImgyzmFragment();

    Bundle bundle = new Bundle();
    bundle.putString("PARAM_PHONE", phone);
    fragment.setArguments(bundle);

    // No executePendingTransactions follows, so the dialog is added when the transaction runs
    // later rather than before this method returns.
    fragment.show(ft, "LoginDialogFragment");
  }
}
