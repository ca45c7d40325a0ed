/*
 * Covers the fund home screen, the city picker and the add-account screen against the server
 * fixture. Every captcha step works the same way. The test fetches the captcha URL through the
 * app's HTTP client so the fixture issues a code, reads that code back with
 * captchaFor("fund:010"), and types it in. The home test also checks a stored upgrade notice,
 * hiding the balance, and a forced refresh. The city test drills from a province to an
 * organisation. The add-account test submits a wrong password, then a right one, then launches
 * with no network.
 */
package com.lormevio.funds;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lormevio.data.CityList;
import com.lormevio.fundnj.R;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OtherVersionScreensTest extends AppTestBase {

    /** The captcha picture, fetched by the app's client (Fresco does not load under Robolectric). */
    private static void loadCaptcha(String url) throws Exception {
        // Goes through LormevioFund.getHttpClient, so the request is sent by the client the app
        // itself uses. A status other than 200 fails the test, and the body is closed to release
        // the connection.
        Response r = LormevioFund.getHttpClient().newCall(new Request.Builder().url(url).build()).execute();
        assertEquals(200, r.code());
        r.body().close();
    }

    @Test
    public void fundMainShowsBalanceAndNoticesTogglesEyeAndRefreshesWithCaptcha() throws Exception {
        loginAs("13800138000");
        // The three upgrade values are seeded before launch, so the home screen shows the upgrade
        // dialog at once; the next assert finds its content text.
        com.lormevio.util.AppUtils.setLocalValue("UPGRADE_VERSION", "1.1.0-beta");
        com.lormevio.util.AppUtils.setLocalValue("UPGREADE_URL", "http://api.housingfund.example/app/download.html");
        com.lormevio.util.AppUtils.setLocalValue("UPGRADE_CONTENT", "修复已知问题");
        final FundMainActivity home = launch(FundMainActivity.class, null);
        assertNotNull(shownDialogWith("修复已知问题"));
        final TextView balance = (TextView) home.findViewById(R.id.gjj_home_querygjj);
        // Waits for both the formatted balance and the notice list, because the loading dialog may
        // close only after both arrive.
        waitFor(() -> balance.getText().toString().equals("¥25,630.50")
                && findText(home.getWindow().getDecorView(), "公积金贷款额度调整说明") != null);
        org.junit.Assert.assertNull(shownDialogWith(home.getString(R.string.gjj_loading)));
        assertEquals("2026-12-01", ((TextView) home.findViewById(R.id.gjj_update_time)).getText().toString());

        // Each click on the eye toggles the balance between "****" and the formatted amount.
        home.findViewById(R.id.gjj_eye).performClick();
        assertEquals("****", balance.getText().toString());
        home.findViewById(R.id.gjj_eye).performClick();
        assertEquals("¥25,630.50", balance.getText().toString());

        // a forced refresh: the server asks for the fund site's captcha
        home.findViewById(R.id.gjj_update_time).performClick();
        waitFor(() -> home.yzmDialog != null && home.yzmDialog.isShowing());
        // yzmUrl is a private field read by reflection; "&rn=1" is appended to its existing query.
        // The fixture records the scheme of the captcha request as ":scheme", and it must be
        // https.
        loadCaptcha(org.robolectric.util.ReflectionHelpers.getField(home, "yzmUrl") + "&rn=1");
        assertEquals("https", server.lastRequest("/user/getLoginYzm.go").get(":scheme"));
        ((EditText) home.yzmDialog.findViewById(R.id.input_edittxt)).setText(server.captchaFor("fund:010"));
        home.yzmDialog.findViewById(R.id.gjj_login_submit).performClick();
        // After a refresh the update time shows today's date as yyyy-MM-dd in the default time
        // zone, and the index request carries flush=1.
        final String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        waitFor(() -> today.equals(((TextView) home.findViewById(R.id.gjj_update_time)).getText().toString()));
        waitFor(() -> !home.progressDialog.isShowing());
        assertEquals("1", server.lastRequest("/gjj/index.go").get("flush"));
    }

    /**
     * A RecyclerView binds rows only during layout, so the list is measured and laid out at 480 by
     * 800 before each search for text.
     */
    private static void layout(View list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    @Test
    public void citiesListsProvincesThenOrganizationsAndReturnsTheChoice() throws Exception {
        final GjjCitiesActivity cities = launch(GjjCitiesActivity.class, null);
        final RecyclerView list = (RecyclerView) cities.findViewById(R.id.city_list);
        // Layout runs inside the wait, so rows for data that arrived since the last check get
        // bound.
        waitFor(() -> {
            layout(list);
            return findText(list, "浙江") != null;
        });
        findText(list, "浙江").performClick();
        waitFor(() -> {
            layout(list);
            return findText(list, "杭州住房公积金管理中心") != null;
        });
        findText(list, "杭州住房公积金管理中心").performClick();
        assertTrue(cities.isFinishing());
        Intent result = shadowOf(cities).getResultIntent();
        // The chosen organisation is returned as a serialized CityEntry under "entity"; the
        // Hangzhou centre's code is "0571".
        assertEquals("0571", ((CityList.CityEntry) result.getSerializableExtra("entity")).getCode());
    }

    /** The form's input boxes, in order. */
    private static java.util.List<EditText> inputs(GjjAddAccountActivity a) {
        // Rows without an input_edittxt are skipped, so the indices count input boxes only: 0 is
        // the id number, 1 the password and 2 the captcha.
        android.view.ViewGroup rows = (android.view.ViewGroup) a.findViewById(R.id.gjj_login_inputs);
        java.util.List<EditText> list = new java.util.ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View box = rows.getChildAt(i).findViewById(R.id.input_edittxt);
            if (box != null) {
                list.add((EditText) box);
            }
        }
        return list;
    }

    @Test
    public void addAccountLoadsTheCityFormAndBindsOrShowsTheServerMessage() throws Exception {
        loginAs("13800138000");
        final GjjAddAccountActivity add = launch(GjjAddAccountActivity.class,
                GjjAddAccountActivity.createIntent(RuntimeEnvironment.getApplication(), "010"));
        waitFor(() -> inputs(add).size() == 3);
        assertNotNull(findText(add.getWindow().getDecorView(), "北京住房公积金管理中心"));
        assertEquals("https", server.lastRequest("/gjj/logInPageUiConfig.go").get(":scheme"));

        inputs(add).get(0).setText("110101199001011234");
        inputs(add).get(1).setText("000000");
        // A captcha is fetched before each submit, and its code is read only after the fetch.
        loadCaptcha(add.captchaUrl + "&rn=1");
        inputs(add).get(2).setText(server.captchaFor("fund:010"));
        add.findViewById(R.id.login_submit).performClick();
        // A wrong password brings the server's message back as a toast, and the screen stays open.
        waitFor(() -> "密码错误".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));

        inputs(add).get(1).setText("123456");
        loadCaptcha(add.captchaUrl + "&rn=2");
        inputs(add).get(2).setText(server.captchaFor("fund:010"));
        add.findViewById(R.id.login_submit).performClick();
        waitFor(add::isFinishing);
        // A successful bind sends clogintype 1, finishes the screen and opens the query screen.
        assertEquals("1", server.lastRequest("/user/gjjlogin.go").get("clogintype"));
        assertEquals(GjjQueryActivity.class.getName(), nextScreen(add).getComponent().getClassName());

        // without a network no request is made, so no loading dialog is left up
        shadowOf((android.net.ConnectivityManager) add.getSystemService(android.content.Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        launch(GjjAddAccountActivity.class, GjjAddAccountActivity.createIntent(RuntimeEnvironment.getApplication(), "010"));
        org.junit.Assert.assertNull(shownDialogWith(add.getString(R.string.gjj_loading)));
    }
}
