/*
 * Robolectric tests that drive the fund and social-insurance account screens end to end against
 * the test server from AppTestBase. Each test logs in, launches a screen from its intent, types
 * into the rendered inputs and clicks, then polls with waitFor until a toast, dialog, view or next
 * Intent appears; nextScreen yields that Intent, which the test launches itself to go on. Some
 * tests also read what the server recorded or change its data, and captcha and SMS codes are taken
 * from the server, never guessed.
 */
package com.lormevio.funds;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lormevio.fundnj.R;
import com.lormevio.util.ApiConfig;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class AccountsTest extends AppTestBase {

    /** The captcha picture, fetched as the image view does (Fresco does not load under Robolectric). */
    private static void loadCaptcha(String city) throws Exception {
        // Each submitting test calls this for its city before reading server.captchaFor; the reply
        // must be 200 and its body is closed unread.
        HttpURLConnection c = (HttpURLConnection) new URL(ApiConfig.getInstance().getYzmUrl() + city + "&rn=1").openConnection();
        assertEquals(200, c.getResponseCode());
        c.getInputStream().close();
    }

    private AddAccountActivity openBinding(String city) throws Exception {
        // Business type 0 here; the social-insurance test passes 1 instead, and its query request
        // then carries businessType 1.
        final AddAccountActivity a = launch(AddAccountActivity.class,
                AddAccountActivity.newIntent(RuntimeEnvironment.getApplication(), city, 0, -1));
        return a;
    }

    /** The form's input boxes, in order. */
    private static java.util.List<EditText> inputs(AddAccountActivity a) {
        LinearLayout rows = (LinearLayout) a.findViewById(R.id.gjj_login_inputs);
        java.util.List<EditText> list = new java.util.ArrayList<>();
        // Rows are looked up afresh on every call, so the list follows the current tab; rows
        // without an input box are skipped and a missing container gives an empty list.
        for (int i = 0; rows != null && i < rows.getChildCount(); i++) {
            View box = rows.getChildAt(i).findViewById(R.id.input_edittxt);
            if (box != null) {
                list.add((EditText) box);
            }
        }
        return list;
    }

    private static void fillAndSubmit(AddAccountActivity a, String card, String password, String captcha) {
        String[] values = {card, password, captcha};
        // Needs at least three input boxes, which receive card, password and captcha in that
        // order.
        for (int i = 0; i < 3; i++) {
            inputs(a).get(i).setText(values[i]);
        }
        a.findViewById(R.id.gjj_login_submit).performClick();
    }

    @Test
    public void bindingAnAccountOpensItsBalanceAndHistory() throws Exception {
        loginAs("13900139000");
        final AddAccountActivity add = openBinding("010");
        // The form fills in asynchronously, so typing starts only once the ID-card tab label and
        // its three inputs are on screen.
        waitFor(() -> findText(add.getWindow().getDecorView(), "身份证号") != null
                && inputs(add).size() == 3);
        // typed inputs are kept across a tab switch, the password is not
        inputs(add).get(0).setText("110101199001011234");
        inputs(add).get(1).setText("123456");
        findText(add.getWindow().getDecorView(), "手机号").performClick();
        findText(add.getWindow().getDecorView(), "身份证号").performClick();
        assertEquals("110101199001011234", inputs(add).get(0).getText().toString());
        assertEquals("", inputs(add).get(1).getText().toString());
        loadCaptcha("010");
        fillAndSubmit(add, "110101199001011234", "123456", server.captchaFor("fund:010"));
        // The arrays hold results written inside lambdas, which may only capture effectively final
        // locals.
        final Intent[] next = new Intent[2];
        // The account list is started first; the query screen for the new account follows only
        // after the main looper is advanced by 200 ms on each poll.
        waitFor(() -> (next[0] = nextScreen(add)) != null);
        assertEquals(AccountListActivity.class.getName(), next[0].getComponent().getClassName());
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return (next[1] = nextScreen(add)) != null;
        });
        assertEquals(GjjQueryActivity.class.getName(), next[1].getComponent().getClassName());
        // The bound account's id from the server travels to the query screen as this extra.
        assertEquals("100200300400", next[1].getStringExtra("PARAM_USER_ACCOUNT_ID"));

        final GjjQueryActivity query = launch(GjjQueryActivity.class, next[1]);
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            TextView balance = (TextView) query.findViewById(R.id.tv_balance);
            // Polls until the balance text equals the server's figure exactly, meaning the reply
            // has been shown.
            return balance != null && "25630.50".equals(balance.getText().toString());
        });
        assertEquals("公积金明细", query.getSupportActionBar().getTitle().toString());
        query.findViewById(R.id.gjj_query_pay_detail_layout).performClick();
        Intent detail = nextScreen(query);
        final GjjQueryDetailActivity history = launch(GjjQueryDetailActivity.class, detail);
        waitFor(() -> findText(history.getWindow().getDecorView(), "2026年") != null);
        assertNotNull(findText(history.getWindow().getDecorView(), "2026年11月"));
    }

    /** Types the phone, asks for the SMS code, once told it is sent types it as received and submits. */
    private void bindBySms(AddAccountActivity add, String phone) throws Exception {
        inputs(add).get(0).setText(phone);
        add.findViewById(R.id.input_sendbtn).performClick();
        waitFor(() -> "短信验证码已发送".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        inputs(add).get(1).setText(server.smsFor(phone));
        add.findViewById(R.id.gjj_login_submit).performClick();
    }

    @Test
    public void smsBindingBindsTheAccountThatReservesThePhoneAndRefusesAnother() throws Exception {
        loginAs("13900139000");
        final AddAccountActivity add = openBinding("010");
        // Phone-number binding shows two inputs, phone and SMS code, instead of three.
        waitFor(() -> findText(add.getWindow().getDecorView(), "手机号") != null);
        findText(add.getWindow().getDecorView(), "手机号").performClick();
        waitFor(() -> inputs(add).size() == 2);
        bindBySms(add, "13000000000");
        // A phone not reserved with any account is refused with a toast and no screen opens; the
        // same form is then reused for the reserved phone.
        waitFor(() -> "账号不存在".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        assertNull(nextScreen(add));
        bindBySms(add, "13800138000");
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextScreen(add)) != null);
        assertEquals(AccountListActivity.class.getName(), next[0].getComponent().getClassName());
        // leaving the screen while a code is on its way, and during the SMS countdown, stops both
        final java.util.List<Throwable> crashes = new java.util.concurrent.CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        // Any exception thrown on any thread while this handler is installed is collected, so a
        // crash after the screen is closed fails the test.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try {
            // The loop compares by reference and ends once lastRequest returns a different map
            // than before the click, i.e. once the send request has been recorded.
            java.util.Map<String, String> asked = server.lastRequest("/gjj/input.go");
            add.findViewById(R.id.input_sendbtn).performClick();
            while (server.lastRequest("/gjj/input.go") == asked) {
                Thread.sleep(10);
            }
            // The screen is closed while the reply and countdown are still pending; 1.5 s of real
            // time plus an idle of the main looper lets their callbacks run.
            close(add);
            Thread.sleep(1500);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // Restored in finally so a failure here does not leave the collecting handler in place
            // for later tests.
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
        assertEquals(java.util.Collections.emptyList(), crashes);
    }

    @Test
    public void secondStepAsksForTheSmsCodeThenBinds() throws Exception {
        loginAs("13900139000");
        final AddAccountActivity add = openBinding("0755");
        waitFor(() -> inputs(add).size() == 3);
        loadCaptcha("0755");
        fillAndSubmit(add, "440301199205051234", "888888", server.captchaFor("fund:0755"));
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextScreen(add)) != null);
        final AddAccountStepActivity step = launch(AddAccountStepActivity.class, next[0]);
        // The step screen's prompt names the fund centre and shows the reserved phone masked.
        assertNotNull(findText(step.getWindow().getDecorView(), "深圳市住房公积金管理中心已向您预留的手机 137****7000 发送短信验证码，请输入后完成绑定"));
        EditText code = (EditText) ((LinearLayout) step.findViewById(R.id.step_inputs)).getChildAt(0);
        String sent = server.smsFor("13700137000");
        // Picks a code sure to differ from the one sent: "111111" when the sent code is "000000",
        // otherwise "000000".
        code.setText("000000".equals(sent) ? "111111" : "000000");
        step.findViewById(R.id.step_submit).performClick();
        waitFor(() -> "短信验证码错误".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        assertNull(nextScreen(step));

        code.setText(sent);
        step.findViewById(R.id.step_submit).performClick();
        waitFor(() -> (next[0] = nextScreen(step)) != null);
        assertEquals(GjjQueryActivity.class.getName(), next[0].getComponent().getClassName());
        // With the right code the binding goes straight to the query screen for this account id.
        assertEquals("075520190012", next[0].getStringExtra("PARAM_USER_ACCOUNT_ID"));
    }

    @Test
    public void wrongPasswordGuideLeadsToPasswordRetrieval() throws Exception {
        loginAs("13900139000");
        final AddAccountActivity add = openBinding("010");
        waitFor(() -> inputs(add).size() == 3);
        loadCaptcha("010");
        // Password "000000" makes the server's reply lead the screen to a guide dialog containing
        // "密码错误".
        fillAndSubmit(add, "110101199001011234", "000000", server.captchaFor("fund:010"));
        final Dialog[] guide = new Dialog[1];
        waitFor(() -> (guide[0] = shownDialogWith("密码错误")) != null);
        ((View) findText(guide[0].getWindow().getDecorView(), "找回密码")).performClick();
        assertEquals(RetrievePwdActivity.class.getName(), nextScreen(add).getComponent().getClassName());
    }

    @Test
    public void cityUnderMaintenanceOffersNotification() throws Exception {
        loginAs("13900139000");
        final AddAccountActivity add = openBinding("021");
        // City 021 is under maintenance, so the notify button becomes visible.
        waitFor(() -> add.findViewById(R.id.tv_notify_service).getVisibility() == View.VISIBLE);
        assertNotNull(findText(add.getWindow().getDecorView(), "上海市公积金中心官网维护中，恢复后将推送通知您"));
        add.findViewById(R.id.tv_notify_service).performClick();
        waitFor(() -> findText(add.getWindow().getDecorView(), add.getString(R.string.had_set_notify_service)) != null);
        // The button's effect is checked on the server side: the recorded handle must be "add".
        assertEquals("add", server.lastRequest("/gjj/notifyservice.go").get("handle"));
    }

    @Test
    public void emptyFieldShowsItsHintAndSendsNothing() throws Exception {
        loginAs("13900139000");
        final AddAccountActivity add = openBinding("010");
        waitFor(() -> inputs(add).size() == 3);
        inputs(add).get(0).setText("110101199001011234");
        add.findViewById(R.id.gjj_login_submit).performClick();
        // One idle of the main looper runs the posted work before the toast is read; no query
        // request may have reached the server.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("请输入公积金查询密码", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertNull(server.lastRequest("/gjj/query.go"));
    }

    @Test
    public void unsupportedCityShowsTheNotSupportedPicture() throws Exception {
        loginAs("13900139000");
        final AddAccountActivity add = openBinding("0571");
        // City 0571 is not supported: only the status picture is shown, with no notify button and
        // no input rows.
        waitFor(() -> add.findViewById(R.id.iv_service_status).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, add.findViewById(R.id.tv_notify_service).getVisibility());
        assertEquals(0, inputs(add).size());
    }

    @Test
    public void socialInsuranceBindsAndTheListSwitchesBetweenAccounts() throws Exception {
        loginAs("13800138000");
        final AddAccountActivity add = launch(AddAccountActivity.class,
                AddAccountActivity.newIntent(RuntimeEnvironment.getApplication(), "010", 1, -1));
        waitFor(() -> inputs(add).size() == 3);
        loadCaptcha("010");
        fillAndSubmit(add, "110101199001011234", "654321", server.captchaFor("fund:010"));
        final Intent[] list = new Intent[1];
        waitFor(() -> (list[0] = nextScreen(add)) != null);
        // The business type 1 from the launch intent reaches the server's query request.
        assertEquals("1", server.lastRequest("/gjj/query.go").get("businessType"));

        assertEquals(AccountListActivity.class.getName(), list[0].getComponent().getClassName());
        // the me tab's account list shows both business types
        final AccountListActivity accounts = launch(AccountListActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                AccountListActivity.class).putExtra("PARAM_DEFAULT_BUSINESS_TYPE", -1));
        final android.widget.ListView rows = (android.widget.ListView) accounts.findViewById(R.id.account_list);
        waitFor(() -> {
            // The list is opened with default business type -1 and must show both accounts; it is
            // measured and laid out by hand at 480 by 800 pixels on each poll so the ListView
            // builds its row views before they are counted.
            rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            rows.layout(0, 0, 480, 800);
            return rows.getChildCount() == 2;
        });
        ((View) findText(rows, "社保 · 北京市社会保险基金管理中心").getParent()).performClick();
        // Clicking the parent of the social-insurance label selects business type 1 and opens the
        // query screen for that account.
        assertEquals(1, AccountListActivity.getSelectedBusinessType(accounts));
        Intent query = nextScreen(accounts);
        assertEquals(GjjQueryActivity.class.getName(), query.getComponent().getClassName());
        assertEquals("900800700600", query.getStringExtra("PARAM_USER_ACCOUNT_ID"));
    }

    @Test
    public void anEmptyQueryReplyKeepsTheShownPagesSwipeable() throws Exception {
        loginAs("13800138000");
        com.google.gson.JsonObject account = server.data().getAsJsonArray("fundAccounts").get(0).getAsJsonObject();
        com.google.gson.JsonArray pages = account.getAsJsonArray("balList");
        // Repeats the first balance entry twice, so the account starts with three pages.
        pages.add(pages.get(0));
        pages.add(pages.get(0));
        final GjjQueryActivity query = launch(GjjQueryActivity.class, GjjQueryActivity.newAccountIntent(
                RuntimeEnvironment.getApplication(), "100200300400", "010", 0));
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return query.findViewById(R.id.gjj_detail_refresh) != null;
        });
        // After the first load, balList is replaced with an empty array, so the refresh reply
        // carries no pages.
        account.add("balList", new com.google.gson.JsonArray());
        query.findViewById(R.id.gjj_detail_refresh).performClick();
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return "更新成功".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        });
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) query.findViewById(R.id.account_basic_pager);
        pager.setCurrentItem(2);
        // The three pages from the first load remain and the last one can still be selected.
        assertEquals(3, pager.getChildCount());
    }

    @Test
    public void refreshingTheQueryScreenLogsIntoTheFundSiteAgain() throws Exception {
        loginAs("13800138000");
        final GjjQueryActivity query = launch(GjjQueryActivity.class, GjjQueryActivity.newAccountIntent(
                RuntimeEnvironment.getApplication(), "100200300400", "010", 0));
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return query.findViewById(R.id.gjj_detail_refresh) != null;
        });
        // The update date is read before refreshing so the poll can require it to change.
        final String before = ((TextView) query.findViewById(R.id.tv_money_update_date)).getText().toString();
        query.findViewById(R.id.gjj_detail_refresh).performClick();
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return "更新成功".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
                    && !before.equals(((TextView) query.findViewById(R.id.tv_money_update_date)).getText().toString());
        });
        // The refresh sends a login request to the server carrying this account id as caccount.
        assertEquals("100200300400", server.lastRequest("/user/login.go").get("caccount"));
    }
}
