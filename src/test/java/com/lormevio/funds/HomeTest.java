/*
 * Checks what the home screen does at start: the city and server-supplied entries, the once-a-day
 * upgrade prompt with its download-and-install path, login-gated entries, web entries and the
 * unread-message dot. openHome launches the home and waits for a server entry's label, which shows
 * the entries are loaded. upgradeNow builds on openHome to press the prompt's upgrade button and
 * return the installer intent.
 */
package com.lormevio.funds;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.View;

import com.lormevio.fundnj.R;
import com.lormevio.storage.AppDirs;
import com.lormevio.util.AppUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends AppTestBase {

    private FundHomeActivity openHome() throws Exception {
        final FundHomeActivity home = launch(FundHomeActivity.class, null);
        waitFor(() -> findText(home.getWindow().getDecorView(), "常见问题") != null);
        return home;
    }

    @Test
    public void homeShowsCityAndServerEntriesAndPromptsUpgradeOncePerDay() throws Exception {
        FundHomeActivity home = openHome();
        View root = home.getWindow().getDecorView();
        assertNotNull(findText(root, "北京市"));
        assertNotNull(findText(root, "房贷计算器"));
        // The entry version from the startup answer, 13, is stored once the entries are loaded.
        assertEquals("13", AppUtils.getLocalValue("ENTRY_VERSION_0"));
        Dialog upgrade = shownDialogWith("发现新版本 1.1.0");
        assertNotNull(upgrade);
        // The prompt records today's date, so a second home opened on the same day finds it and
        // shows no prompt.
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()),
                AppUtils.getLocalValue("CHECK_UPDATE_TIME"));

        upgrade.dismiss();
        // Clears Robolectric's record of shown dialogs so the dismissed one cannot be found again.
        ShadowDialog.reset();
        openHome();
        assertNull(shownDialogWith("发现新版本 1.1.0"));
    }

    /** Taps 立即升级 on the home's prompt; the package viewer (the system installer) it asks to open. */
    private Intent upgradeNow() throws Exception {
        openHome();
        ((android.support.v7.app.AlertDialog) shownDialogWith("发现新版本 1.1.0"))
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        final Intent[] started = new Intent[1];
        waitFor(() -> {
            // These starts go through the application rather than the home, and other starts may
            // come first. The queue is drained until a VIEW intent appears; if none has come yet,
            // the next poll tries again.
            while ((started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (Intent.ACTION_VIEW.equals(started[0].getAction())) {
                    return true;
                }
            }
            return false;
        });
        return started[0];
    }

    @Test
    public void upgradeNowDownloadsThePackageThenOpensTheInstaller() throws Exception {
        Intent installer = upgradeNow();
        File apk = new File(AppDirs.getDownloadDir(), "fund_update.apk");
        // The package must already be downloaded to the download folder when the installer opens.
        assertTrue(apk.length() > 0);
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "com.lormevio.fundnj.fileprovider", apk),
                installer.getData());
        // The installer receives a content URI from the file provider, so it also needs read
        // permission on it.
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // the next day's prompt on the ready package opens the installer without downloading again
        AppUtils.setLocalValue("CHECK_UPDATE_TIME", "");
        ShadowDialog.reset();
        server.requests.clear();
        assertEquals(installer.getData(), upgradeNow().getData());
        assertNull(server.lastRequest("/download/fund_1.1.0.apk"));
    }

    @Test
    public void loginCheckedEntryAsksForLoginThenOpensThisAppsScreen() throws Exception {
        FundHomeActivity home = openHome();
        ((View) findText(home.getWindow().getDecorView(), "查公积金").getParent()).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Fragment main = home.getSupportFragmentManager().findFragmentByTag("tab_main");
        // Without a session, the entry opens the login dialog inside the main tab's fragment
        // instead of starting a screen.
        assertNotNull(main.getChildFragmentManager().findFragmentByTag("LoginDialogFragment"));

        loginAs("13800138000");
        ((View) findText(home.getWindow().getDecorView(), "查公积金").getParent()).performClick();
        Intent next = nextScreen(home);
        assertEquals(AddAccountActivity.class.getName(), next.getComponent().getClassName());
        // The entry passes business type 0 to the account screen.
        assertEquals(0, next.getIntExtra("PARAM_DEFAULT_BUSINESS_TYPE", -1));
    }

    @Test
    public void webEntryOpensThePageAndUnreadCountLightsTheDot() throws Exception {
        loginAs("13800138000");
        final FundHomeActivity home = openHome();
        ((View) findText(home.getWindow().getDecorView(), "常见问题").getParent()).performClick();
        Intent web = nextScreen(home);
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://static.fundapp.example/app/material/changjianwenti.html",
                web.getStringExtra(WebActivity.WEBPAGE_URL));

        WebActivity page = launch(WebActivity.class, web);
        assertEquals("http://static.fundapp.example/app/material/changjianwenti.html",
                shadowOf((android.webkit.WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());

        // The dot shows once the unread-count answer arrives, and that request carries the
        // session's token.
        waitFor(() -> home.findViewById(R.id.message_hint_view).getVisibility() == View.VISIBLE);
        assertTrue(server.lastRequest("/msg/unreadcount.go").containsKey("accessToken"));
    }

    @Test
    public void messageButtonListsTheMessagesWhichClearTheDot() throws Exception {
        loginAs("13800138000");
        final FundHomeActivity home = openHome();
        waitFor(() -> home.findViewById(R.id.message_hint_view).getVisibility() == View.VISIBLE);
        home.findViewById(R.id.home_message_btn).performClick();
        Intent messages = nextScreen(home);
        assertEquals(MyMessageActivity.class.getName(), messages.getComponent().getClassName());
        final MyMessageActivity list = launch(MyMessageActivity.class, messages);
        waitFor(() -> findText(list.getWindow().getDecorView(), "年度结息通知") != null);
        View newest = (View) findText(list.getWindow().getDecorView(), "缴存到账提醒").getParent();
        // The newest message is the first row.
        assertEquals(0, ((android.widget.ListView) list.findViewById(R.id.list)).getPositionForView(newest));
        assertNotNull(findText(newest, "2026-12-01"));
        assertNull(findText(list.getWindow().getDecorView(), "暂无消息"));
        // Listing the messages clears the dot on the home that is still open.
        assertEquals(View.INVISIBLE, home.findViewById(R.id.message_hint_view).getVisibility());

        // the messages are read now: a new home shows no dot
        server.requests.clear();
        final FundHomeActivity again = openHome();
        waitFor(() -> server.lastRequest("/msg/unreadcount.go") != null);
        // The answer comes back on another thread before it is posted to the main looper, so the
        // test sleeps before idling. Waiting only for the request would pass before the answer is
        // applied.
        Thread.sleep(500); // the answer reaches the main looper
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, again.findViewById(R.id.message_hint_view).getVisibility());
    }
}
