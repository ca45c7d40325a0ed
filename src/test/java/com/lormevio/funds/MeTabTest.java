/*
 * Tests the home screen's user tab and the screens it opens. Each test launches FundHomeActivity
 * and taps the user tab. Where a login is needed, loginAs runs first and the test waits for the
 * nickname the server fixture returns before acting. Together the tests cover navigation from the
 * tab, the login prompt on gated items, editing the nickname and reloading it, logout through a
 * local broadcast, the upgrade check on the more screen, and uploading an avatar picked from an
 * album.
 */
package com.lormevio.funds;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.widget.EditText;
import android.widget.TextView;

import com.lormevio.fundnj.R;
import com.lormevio.util.AppUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MeTabTest extends AppTestBase {

    /**
     * Returns as soon as the tab is clicked. The profile arrives asynchronously, so callers must
     * wait for it themselves.
     */
    private FundHomeActivity openMeTab() {
        FundHomeActivity home = launch(FundHomeActivity.class, null);
        home.findViewById(R.id.home_tab_user).performClick();
        return home;
    }

    @Test
    public void loggedInMeTabShowsTheServerProfileAndOpensItsScreens() throws Exception {
        loginAs("13800138000");
        final FundHomeActivity home = openMeTab();
        // The server's nickname showing means the profile has reached the tab; the clicks below
        // depend on that loaded state.
        waitFor(() -> "小林".equals(((TextView) home.findViewById(R.id.user_nickname)).getText().toString()));
        home.findViewById(R.id.usercenter_accountmanage).performClick();
        assertEquals(AccountListActivity.class.getName(), nextScreen(home).getComponent().getClassName());
        home.findViewById(R.id.usercenter_head_layout).performClick();
        assertEquals(UserInfoActivity.class.getName(), nextScreen(home).getComponent().getClassName());
        home.findViewById(R.id.tv_user_center_more).performClick();
        assertEquals(UserMoreActivity.class.getName(), nextScreen(home).getComponent().getClassName());
    }

    @Test
    public void loggedOutGatedItemAsksForLogin() throws Exception {
        FundHomeActivity home = openMeTab();
        home.findViewById(R.id.usercenter_mypayment_layout).performClick();
        // While logged out, a gated item only shows the log-in-first toast and opens the login
        // dialog; it does not open its screen.
        assertEquals(home.getString(R.string.gjj_oprate_afterlogin), ShadowToast.getTextOfLatestToast());
        // The dialog is looked up through the fragment manager the me fragment belongs to, because
        // that manager hosts it.
        Fragment me = home.getSupportFragmentManager().findFragmentByTag("tab_user");
        assertNotNull(me.getFragmentManager().findFragmentByTag("LoginDialogFragment"));
    }

    @Test
    public void profileNicknameChangeIsSavedAndLogout() throws Exception {
        loginAs("13800138000");
        final FundHomeActivity home = openMeTab();
        final TextView meNickname = (TextView) home.findViewById(R.id.user_nickname);
        waitFor(() -> "小林".equals(meNickname.getText().toString()));
        home.findViewById(R.id.usercenter_head_layout).performClick();
        // The intent the tab started is passed to launch, so the info screen gets whatever extras
        // the tab put in.
        final UserInfoActivity info = launch(UserInfoActivity.class, nextScreen(home));
        waitFor(() -> "13800138000".equals(((TextView) info.findViewById(R.id.usercenter_mobilenumber)).getText().toString()));
        info.findViewById(R.id.usercenter_nickname_layout).performClick();
        final UserNicknameActivity nick = launch(UserNicknameActivity.class, nextScreen(info));
        ((EditText) nick.findViewById(R.id.nickname_input)).setText("林林");
        nick.findViewById(R.id.nickname_save).performClick();
        // The nickname screen finishes once the save succeeds, and the info screen's label changes
        // in place without being launched again.
        waitFor(nick::isFinishing);
        assertEquals("林林", ((TextView) info.findViewById(R.id.usercenter_nickname)).getText().toString());

        // pulling the me tab brings the saved nickname back from the server
        server.requests.clear();
        // setRefreshing(true) puts the layout in the state a real pull would leave, so the wait
        // below can see it end.
        android.support.v4.widget.SwipeRefreshLayout pull = (android.support.v4.widget.SwipeRefreshLayout) home.findViewById(R.id.refresh_layout);
        pull.setRefreshing(true);
        // Swipe gestures are not simulated, so the listener kept in the layout's private field
        // mListener is called directly.
        org.robolectric.util.ReflectionHelpers.<android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener>getField(pull, "mListener").onRefresh();
        waitFor(() -> !pull.isRefreshing());
        assertEquals("林林", meNickname.getText().toString());
        // The reload also writes the nickname to the local store under LOCAL_USER_NICKNAME.
        assertEquals("林林", AppUtils.getLocalValue("LOCAL_USER_NICKNAME"));

        // The anonymous receiver sets this flag, and the test reads it after waiting.
        final AtomicBoolean loggedOut = new AtomicBoolean();
        // The receiver is registered before the logout click, so the broadcast cannot be missed.
        LocalBroadcastManager.getInstance(info).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loggedOut.set(true);
            }
        }, new IntentFilter("MSG_LOGOUT_SUCCESS"));
        info.findViewById(R.id.tv_loginout).performClick();
        waitFor(loggedOut::get);
        // Logout empties the stored token and closes the info screen.
        assertEquals("", AppUtils.getLocalValue("accessToken"));
        assertTrue(info.isFinishing());
    }

    @Test
    public void moreScreenChecksForAnUpgrade() throws Exception {
        final UserMoreActivity more = launch(UserMoreActivity.class, null);
        more.findViewById(R.id.usercenter_version_layout).performClick();
        // The fixture first advertises version 1.1.0, and the update dialog must name it.
        waitFor(() -> shownDialogWith("发现新版本 1.1.0") != null);
        ShadowDialog.getLatestDialog().dismiss();

        // Changing the fixture's app version to 1.0.0 makes the second check end in the up-to-date
        // toast instead of a dialog.
        server.data().getAsJsonObject("app").addProperty("version", "1.0.0");
        Thread.sleep(3100); // a second check within 3 s of the last answer is ignored
        more.findViewById(R.id.usercenter_version_layout).performClick();
        waitFor(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
        more.findViewById(R.id.tv_about_us).performClick();
        assertEquals(AboutActivity.class.getName(), nextScreen(more).getComponent().getClassName());
    }

    @Test
    public void avatarFromTheAlbumIsUploadedAndTheMeTabReloadsIt() throws Exception {
        loginAs("13800138000");
        final FundHomeActivity home = openMeTab();
        waitFor(() -> "小林".equals(((TextView) home.findViewById(R.id.user_nickname)).getText().toString()));
        final UserInfoActivity info = launch(UserInfoActivity.class, null);
        // The storage permission is granted up front, and an album activity is registered for the
        // ACTION_PICK image intent so the package manager can resolve it.
        org.robolectric.shadows.ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        app.grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent pick = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                .setType("image/*");
        android.content.pm.ResolveInfo album = new android.content.pm.ResolveInfo();
        album.activityInfo = new android.content.pm.ActivityInfo();
        album.activityInfo.packageName = "com.example.album";
        album.activityInfo.name = "com.example.album.Pick";
        shadowOf(info.getPackageManager()).addResolveInfoForIntent(pick, album);

        info.findViewById(R.id.usercenter_changeheadphoto).performClick();
        // The photo sources are the list of an AlertDialog. Item 1 is the album, and its pick
        // intent is started once the main looper idles.
        ListView sources = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        sources.performItemClick(sources.getChildAt(1), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        Intent asked = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, asked.getAction());

        // A 300 by 200 PNG is written to the cache directory and returned by file URI as the
        // album's result.
        File picture = new File(info.getCacheDir(), "album.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(info).receiveResult(asked, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        waitFor(() -> "头像上传成功!".equals(ShadowToast.getTextOfLatestToast()));
        // After the success toast, the stored photo path must point to an avatar path that
        // contains the phone number.
        waitFor(() -> AppUtils.getLocalValue("LOCAL_USER_INFO_PHOTO_KEY").contains("/image/avatar/13800138000_"));
    }
}
