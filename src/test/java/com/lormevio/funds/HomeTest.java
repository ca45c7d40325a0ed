package com.lormevio.funds;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import com.lormevio.fundnj.R;
import com.lormevio.util.AppUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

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
        assertEquals("13", AppUtils.getLocalValue("ENTRY_VERSION_0"));
        Dialog upgrade = shownDialogWith("发现新版本 1.1.0");
        assertNotNull(upgrade);
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()),
                AppUtils.getLocalValue("CHECK_UPDATE_TIME"));

        upgrade.dismiss();
        ShadowDialog.reset();
        openHome();
        assertNull(shownDialogWith("发现新版本 1.1.0"));
    }

    @Test
    public void loginCheckedEntryAsksForLoginThenOpensThisAppsScreen() throws Exception {
        FundHomeActivity home = openHome();
        ((View) findText(home.getWindow().getDecorView(), "查公积金").getParent()).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Fragment main = home.getSupportFragmentManager().findFragmentByTag("tab_main");
        assertNotNull(main.getChildFragmentManager().findFragmentByTag("LoginDialogFragment"));

        loginAs("13800138000");
        ((View) findText(home.getWindow().getDecorView(), "查公积金").getParent()).performClick();
        Intent next = nextScreen(home);
        assertEquals(AddAccountActivity.class.getName(), next.getComponent().getClassName());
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

        waitFor(() -> home.findViewById(R.id.message_hint_view).getVisibility() == View.VISIBLE);
        assertTrue(server.lastRequest("/msg/unreadcount.go").containsKey("accessToken"));
    }

    @Test
    public void messageButtonOpensTheMessagesWhichClearTheDot() throws Exception {
        loginAs("13800138000");
        final FundHomeActivity home = openHome();
        waitFor(() -> home.findViewById(R.id.message_hint_view).getVisibility() == View.VISIBLE);
        home.findViewById(R.id.home_message_btn).performClick();
        Intent messages = nextScreen(home);
        assertEquals(MyMessageActivity.class.getName(), messages.getComponent().getClassName());
        launch(MyMessageActivity.class, messages);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, home.findViewById(R.id.message_hint_view).getVisibility());
    }
}
