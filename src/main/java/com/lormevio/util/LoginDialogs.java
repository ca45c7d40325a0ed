/*
 * Maps the login check's numeric reply to a login step and opens that step's screen. fromCode
 * turns the server code into a LoginBoxType, and showLoginDialog dispatches on that type: the
 * phone box and the three image-captcha variants open as dialog fragments on the given
 * FragmentManager, while the direct-SMS step starts LoginConfirmActivity with the phone number.
 */
package com.lormevio.util;

import android.content.Intent;
import android.support.v4.app.FragmentManager;

import com.lormevio.funds.LoginBoxFragment;
import com.lormevio.funds.LoginConfirmActivity;
import com.lormevio.funds.LoginImgyzmFragment;

/**
 * 登录步骤的路由：手机号 -> 图片验证码 -> 短信验证码
 */
public final class LoginDialogs {

    public enum LoginBoxType {
        NORMAL_LOGIN_BOX,
        IMG_YZM,
        IMGYZM_AND_HINT_PWD,
        FORGET_PWD,
        NORMAL_SENDSMS,
        ERROR;

        /**
         * 登录校验接口的返回码：1 需图片验证码，2 需图片验证码并提示已设密码，3 找回密码，4 直接发短信
         */
        public static LoginBoxType fromCode(int code) {
            // Any code outside 1 to 4, e.g. 0 or 5, yields ERROR, which showLoginDialog falls
            // through without opening anything.
            switch (code) {
                case 1:
                    return IMG_YZM;
                case 2:
                    return IMGYZM_AND_HINT_PWD;
                case 3:
                    return FORGET_PWD;
                case 4:
                    return NORMAL_SENDSMS;
                default:
                    return ERROR;
            }
        }
    }

    private LoginDialogs() {
    }

    /**
     * @param show     要打开的步骤
     * @param phone    已输入的手机号
     * @param prevStep 上一步
     * @param smsSent  短信验证码是否已发送
     */
    public static void showLoginDialog(FragmentManager fm, LoginBoxType show, String phone,
                                       LoginBoxType prevStep, boolean smsSent) {
        switch (show) {
            case NORMAL_LOGIN_BOX:
                LoginBoxFragment.showDialog(fm, phone, show);
                break;
            case IMG_YZM:
            case IMGYZM_AND_HINT_PWD:
            case FORGET_PWD:
                // The three variants share one fragment, and show is passed on so that fragment
                // can tell them apart.
                LoginImgyzmFragment.showDialog(fm, phone, show);
                break;
            case NORMAL_SENDSMS:
                // The Activity is reached through the first fragment already in fm; with no
                // fragments, or a fragment not attached, context is null and nothing is opened.
                android.content.Context context = fm.getFragments().isEmpty()
                        ? null : fm.getFragments().get(0).getContext();
                if (context != null) {
                    Intent intent = new Intent(context, LoginConfirmActivity.class);
                    intent.putExtra("PARAM_PHONE_KEY", phone);
                    context.startActivity(intent);
                }
                break;
            default:
                break;
        }
    }
}
