/*
 * Drives the login flows through the app's own screens under Robolectric, checking both what the
 * user sees and what the server fixture recorded. The first test goes from the home screen's
 * message button through the phone box, the picture-captcha dialog and the SMS confirm screen,
 * typing the captcha and SMS code the fixture issued for the phone. The second seeds an expired
 * token and expects the home screen to clear it and open the login box. Both tests find the
 * current dialog by the tag "LoginDialogFragment", and the fragment's class tells which step is
 * showing.
 */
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

    /**
     * Returns null when no fragment with that tag is attached to fm; the cast fails if a fragment
     * with the tag is not a DialogFragment.
     */
    private static DialogFragment loginDialog(FragmentManager fm) {
        return (DialogFragment) fm.findFragmentByTag("LoginDialogFragment");
    }

    /**
     * Opens the URL and reads the status code, so the fixture records the captcha request before
     * captchaFor is asked for the code. Any status other than 200 fails the test.
     */
    private static void loadImage(String url) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        assertEquals(200, c.getResponseCode());
        c.getInputStream().close();
    }

    @Test
    public void phoneCaptchaAndSmsCodeLogTheUserIn() throws Exception {
        final FundHomeActivity home = launch(FundHomeActivity.class, null);
        home.findViewById(R.id.home_message_btn).performClick();
        // The login dialog lives in the child fragment manager of the "tab_main" fragment, not the
        // activity's, so every lookup must go through this manager.
        final FragmentManager fm = home.getSupportFragmentManager().findFragmentByTag("tab_main").getChildFragmentManager();
        DialogFragment box = loginDialog(fm);
        assertTrue(box instanceof LoginBoxFragment);

        EditText phone = (EditText) box.getDialog().findViewById(R.id.login_phone);
        // Five digits are rejected on the client: the error toast shows and logincheck.go is never
        // requested.
        phone.setText("12345");
        box.getDialog().findViewById(R.id.login_submit).performClick();
        assertEquals(home.getString(R.string.gjj_login_phone_error), ShadowToast.getTextOfLatestToast());
        assertNull(server.lastRequest("/user/logincheck.go"));

        phone.setText(PHONE);
        box.getDialog().findViewById(R.id.login_submit).performClick();
        // A valid phone replaces the phone box with the captcha step under the same tag.
        waitFor(() -> loginDialog(fm) instanceof LoginImgyzmFragment);
        // The captcha picture, fetched as the image view does (Fresco does not load under Robolectric).
        loadImage(ApiConfig.getInstance().getImageCodeUrl() + "?rn=0.5&mobileNo=" + PHONE);
        LinearLayout boxes = (LinearLayout) loginDialog(fm).getDialog().findViewById(R.id.phone_yzm_linear);
        String captcha = server.captchaFor(PHONE);
        // one press of delete in the third box clears the second, not the first too
        ((EditText) boxes.getChildAt(0)).setText("1");
        ((EditText) boxes.getChildAt(1)).setText("2");
        // The key events go to the dialog rather than to a box, so the dialog's own key handling
        // runs. Down and up are both sent, as a real key press does.
        android.app.Dialog codeDialog = loginDialog(fm).getDialog();
        codeDialog.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_DEL));
        codeDialog.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_DEL));
        assertEquals("1", ((EditText) boxes.getChildAt(0)).getText().toString());
        assertEquals("", ((EditText) boxes.getChildAt(1)).getText().toString());
        // No button is pressed here; filling the four boxes is enough to move on to the confirm
        // screen.
        for (int i = 0; i < 4; i++) {
            // the last digit is pasted with one more character, which is cut off
            ((EditText) boxes.getChildAt(i)).setText(captcha.substring(i, i + 1) + (i == 3 ? "9" : ""));
        }
        // A one-element array lets the lambda keep the intent it found, since a local captured by
        // a lambda must be effectively final.
        final Intent[] confirm = new Intent[1];
        waitFor(() -> (confirm[0] = nextScreen(home)) != null);
        assertEquals(LoginConfirmActivity.class.getName(), confirm[0].getComponent().getClassName());
        assertEquals(PHONE, confirm[0].getStringExtra("PARAM_PHONE_KEY"));
        // The pause gives a duplicate sendcode.go request time to arrive, so the count of exactly
        // one means the code was sent only once.
        Thread.sleep(300);
        assertEquals(1, server.requests.stream().filter(r -> "/user/sendcode.go".equals(r.get(":path"))).count());

        final LoginConfirmActivity confirmScreen = launch(LoginConfirmActivity.class, confirm[0]);
        ((EditText) confirmScreen.findViewById(R.id.login_securitycode)).setText(server.smsFor(PHONE));
        confirmScreen.findViewById(R.id.login_confirm).performClick();
        // The confirm screen finishing marks the end of the SMS login; the login state and the
        // saved phone are then read from the local store.
        waitFor(() -> confirmScreen.isFinishing());
        assertTrue(AppUtils.isLoggedIn(home));
        assertEquals(PHONE, AppUtils.getLocalValue("LOCAL_USER_PHONE_KEY"));
        assertEquals(FundHomeActivity.class.getName(), nextScreen(confirmScreen).getComponent().getClassName());
    }

    @Test
    public void expiredSessionIsClearedAndTheLoginBoxShown() throws Exception {
        loginAs(PHONE);
        // The token is overwritten after loginAs, so the home screen starts with a session the
        // server does not accept.
        AppUtils.setLocalValue("accessToken", "expired");
        final FundHomeActivity home = launch(FundHomeActivity.class, null);
        waitFor(() -> loginDialog(home.getSupportFragmentManager()) != null);
        assertTrue(loginDialog(home.getSupportFragmentManager()) instanceof LoginBoxFragment);
        // The token is reset to the empty string, not removed, which is why the empty-string
        // compare holds.
        assertEquals("", AppUtils.getLocalValue("accessToken"));
        assertEquals("登录已过期，请重新登录", ShadowToast.getTextOfLatestToast());
    }
}
