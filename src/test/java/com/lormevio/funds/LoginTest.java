package com.lormevio.funds;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.lormevio.fundnj.R;
import com.lormevio.util.ApiConfig;
import com.lormevio.util.AppUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTestBase {
    private static final String PHONE = "13800138000";

    private static DialogFragment loginDialog(FragmentManager fm) {
        return (DialogFragment) fm.findFragmentByTag("LoginDialogFragment");
    }

    private static void loadImage(String url) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        assertEquals(200, c.getResponseCode());
        c.getInputStream().close();
    }

    @Test
    public void phoneCaptchaAndSmsCodeLogTheUserIn() throws Exception {
        final FundHomeActivity home = launch(FundHomeActivity.class, null);
        home.findViewById(R.id.home_message_btn).performClick();
        final FragmentManager fm = home.getSupportFragmentManager().findFragmentByTag("tab_main").getChildFragmentManager();
        DialogFragment box = loginDialog(fm);
        assertTrue(box instanceof LoginBoxFragment);

        EditText phone = (EditText) box.getDialog().findViewById(R.id.login_phone);
        phone.setText("12345");
        box.getDialog().findViewById(R.id.login_submit).performClick();
        assertEquals(home.getString(R.string.gjj_login_phone_error), ShadowToast.getTextOfLatestToast());
        assertNull(server.lastRequest("/user/logincheck.go"));

        phone.setText(PHONE);
        box.getDialog().findViewById(R.id.login_submit).performClick();
        waitFor(() -> loginDialog(fm) instanceof LoginImgyzmFragment);
        // The captcha picture, fetched as the image view does (Fresco does not load under Robolectric).
        loadImage(ApiConfig.getInstance().getImageCodeUrl() + "?rn=0.5&mobileNo=" + PHONE);
        LinearLayout boxes = (LinearLayout) loginDialog(fm).getDialog().findViewById(R.id.phone_yzm_linear);
        String captcha = server.captchaFor(PHONE);
        for (int i = 0; i < 4; i++) {
            ((EditText) boxes.getChildAt(i)).setText(captcha.substring(i, i + 1));
        }
        final Intent[] confirm = new Intent[1];
        waitFor(() -> (confirm[0] = nextScreen(home)) != null);
        assertEquals(LoginConfirmActivity.class.getName(), confirm[0].getComponent().getClassName());
        assertEquals(PHONE, confirm[0].getStringExtra("PARAM_PHONE_KEY"));

        final LoginConfirmActivity confirmScreen = launch(LoginConfirmActivity.class, confirm[0]);
        ((EditText) confirmScreen.findViewById(R.id.login_securitycode)).setText(server.smsFor(PHONE));
        confirmScreen.findViewById(R.id.login_confirm).performClick();
        waitFor(() -> confirmScreen.isFinishing());
        assertTrue(AppUtils.isLoggedIn(home));
        assertEquals(PHONE, AppUtils.getLocalValue("LOCAL_USER_PHONE_KEY"));
        assertEquals(FundHomeActivity.class.getName(), nextScreen(confirmScreen).getComponent().getClassName());
    }

    @Test
    public void expiredSessionIsClearedAndTheLoginBoxShown() throws Exception {
        loginAs(PHONE);
        AppUtils.setLocalValue("accessToken", "expired");
        final FundHomeActivity home = launch(FundHomeActivity.class, null);
        waitFor(() -> loginDialog(home.getSupportFragmentManager()) != null);
        assertTrue(loginDialog(home.getSupportFragmentManager()) instanceof LoginBoxFragment);
        assertEquals("", AppUtils.getLocalValue("accessToken"));
        assertEquals("登录已过期，请重新登录", ShadowToast.getTextOfLatestToast());
    }
}
