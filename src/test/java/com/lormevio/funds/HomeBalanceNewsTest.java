package com.lormevio.funds;

import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.TextView;

import com.lormevio.fundnj.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class HomeBalanceNewsTest extends AppTestBase {

    /** The user pulls the home down. */
    static void pullToRefresh(FundHomeActivity home) {
        SwipeRefreshLayout layout = (SwipeRefreshLayout) home.findViewById(R.id.refresh_layout_main);
        // No swipe gesture is made, so the layout's registered refresh listener is read by
        // reflection and called directly.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(layout, "mListener").onRefresh();
    }

    @Test
    public void pullToRefreshShowsBalanceCardsThenNews() throws Exception {
        loginAs("13800138000");
        // a balance with cents above what a float holds to the cent
        server.data().getAsJsonArray("fundAccounts").get(0).getAsJsonObject().getAsJsonArray("balList").get(0)
                .getAsJsonObject().addProperty("cbalance", "131072.01");
        final FundHomeActivity home = launch(FundHomeActivity.class, null);
        final View root = home.getWindow().getDecorView();
        pullToRefresh(home);
        waitFor(() -> {
            // idleFor moves the paused looper's clock on by 100 ms on each poll, so work posted
            // with a delay also runs, not only what is due now.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            TextView balance = (TextView) root.findViewById(R.id.gjj_home_balance);
            // The amount is matched with contains because it is shown with a thousands separator:
            // 131072.01 appears as 131,072.01, cents intact.
            return balance != null && balance.getText().toString().contains("131,072.01");
        });
        assertNotNull(findText(root, "公积金余额/元"));
        waitFor(() -> findText(root, "公积金贷款额度调整说明") != null);
        assertEquals("0", server.lastRequest("/news/list.go").get("articleType"));
        // Waiting until the spinner stops makes sure the refresh has finished before the category
        // is switched.
        waitFor(() -> !((SwipeRefreshLayout) home.findViewById(R.id.refresh_layout_main)).isRefreshing());

        ((View) findText(root, "政策")).performClick();
        waitFor(() -> findText(root, "住房公积金提取新政") != null);
        // Switching to the policy category replaces the list, so the general article is no longer
        // shown.
        assertFalse(findText(root, "公积金贷款额度调整说明") != null);
    }

    @Test
    public void cardPlaceholderLeadsAnAccountlessUserToBinding() throws Exception {
        loginAs("13900139000");
        final FundHomeActivity home = launch(FundHomeActivity.class, null);
        pullToRefresh(home);
        // Both the default user data request and the end of refreshing are awaited, so the
        // placeholder's visibility is final when it is checked.
        waitFor(() -> server.lastRequest("/gjj/defaultuserdata.go") != null
                && !((SwipeRefreshLayout) home.findViewById(R.id.refresh_layout_main)).isRefreshing());
        View placeholder = home.findViewById(R.id.gjj_home_querygjj_layout);
        assertEquals(View.VISIBLE, placeholder.getVisibility());
        placeholder.performClick();
        assertEquals(AddAccountActivity.class.getName(), nextScreen(home).getComponent().getClassName());
    }

    @Test
    public void locationInAnotherSupportedCityOffersTheSwitch() throws Exception {
        System.setProperty("standin.location.lat", "31.23");
        System.setProperty("standin.location.lng", "121.47");
        System.setProperty("standin.location.city", "上海市");
        try {
            loginAs("13800138000");
            final FundHomeActivity home = launch(FundHomeActivity.class, null);
            // the user grants the location permission the home asks for
            String[] asked = {android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION};
            shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(asked);
            // Granting alone does not call back, so the permission result is delivered to the home
            // by hand, with both entries granted (0 is PERMISSION_GRANTED).
            home.onRequestPermissionsResult(100, asked, new int[]{0, 0});
            final android.app.Dialog[] dialog = new android.app.Dialog[1];
            waitFor(() -> (dialog[0] = shownDialogWith("系统到定位您在上海市，是否切换?")) != null);
            ((android.support.v7.app.AlertDialog) dialog[0]).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Accepting the switch stores the new city's code, and the title later shows the city.
            assertEquals("021", com.lormevio.util.AppUtils.getCityCode());
            waitFor(() -> "上海市".equals(((TextView) home.findViewById(R.id.home_title)).getText().toString()));
        } finally {
            System.clearProperty("standin.location.lat");
            System.clearProperty("standin.location.lng");
            System.clearProperty("standin.location.city");
        }
    }

    @Test
    public void aRestartedLocationStopsEachClientAfterItsResult() throws Exception {
        final int[] results = new int[1];
        // Each result bumps the counter. After two starts and 3 s of looper time, exactly 2 means
        // one result per start and none from a client left running.
        com.lormevio.nets.LocationHelper helper = com.lormevio.nets.LocationHelper.create((location, ok) -> results[0]++);
        helper.startLocation();
        helper.startLocation();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(2, results[0]);
    }

    @Test
    public void cityChosenByHandIsStoredAndShown() throws Exception {
        final FundHomeActivity home = launch(FundHomeActivity.class, null);
        home.findViewById(R.id.home_title).performClick();
        android.content.Intent choose = nextScreen(home);
        assertEquals(CityChooseActivity.class.getName(), choose.getComponent().getClassName());
        final CityChooseActivity chooser = launch(CityChooseActivity.class, choose);
        waitFor(() -> findText(chooser.getWindow().getDecorView(), "杭州市") != null);
        findText(chooser.getWindow().getDecorView(), "杭州市").performClick();
        org.robolectric.shadows.ShadowActivity sa = shadowOf(chooser);
        // Robolectric does not route the chooser's result back, so its result code and intent are
        // passed to the home by hand.
        shadowOf(home).receiveResult(choose, sa.getResultCode(), sa.getResultIntent());
        assertEquals("0571", com.lormevio.util.AppUtils.getCityCode());
        waitFor(() -> "杭州市".equals(((TextView) home.findViewById(R.id.home_title)).getText().toString()));
    }

    @Test
    public void moreNewsListsTheCategoryAndOpensAnArticle() throws Exception {
        final PolicyNewsActivity news = launch(PolicyNewsActivity.class,
                PolicyNewsActivity.newIntent(RuntimeEnvironment.getApplication(), "0"));
        final android.widget.ListView list = (android.widget.ListView) news.findViewById(R.id.news_list);
        waitFor(() -> {
            // List rows exist only once the list is laid out, so each poll measures it and lays it
            // out at 480 × 800 before searching.
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 800);
            return findText(list, "公积金贷款额度调整说明") != null;
        });
        // pn 1 shows that the first page was requested.
        assertEquals("1", server.lastRequest("/news/list.go").get("pn"));
        TextView title = findText(list, "公积金贷款额度调整说明");
        View row = title;
        // The click listener is on some ancestor of the title, so the loop walks up until it finds
        // a view that has one.
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        assertEquals(WebActivity.class.getName(), nextScreen(news).getComponent().getClassName());
    }
}
