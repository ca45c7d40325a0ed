/*
 * Tests the service center, the branch list, the payment records and the payment guide against the
 * server fixture. The branch tests start without a location, where a toast reports the failure.
 * One test then feeds a location through the standin.location.* system properties under a German
 * default locale. The payment-record tests check paging: the first page holds 15 records, and
 * scrolling to the last one asks for page 2.
 */
package com.lormevio.funds;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.lormevio.fundnj.R;
import com.lormevio.ui.RefreshLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ServicesTest extends AppTestBase {

    @Test
    public void serviceGroupsShowAndAnEntryOpensItsScreen() throws Exception {
        final ServiceCenterActivity a = launch(ServiceCenterActivity.class, null);
        waitFor(() -> findText(a.getWindow().getDecorView(), "公积金网点") != null);
        assertNotNull(findText(a.getWindow().getDecorView(), "工具"));
        ((View) findText(a.getWindow().getDecorView(), "公积金网点").getParent()).performClick();
        // The entry's label sits inside a clickable parent, so the click was sent to the parent.
        assertEquals(GjjCityBranchActivity.class.getName(), nextScreen(a).getComponent().getClassName());
    }

    @Test
    public void branchesAreOrderedByDistanceFromTheFix() throws Exception {
        // These properties are cleared in the finally block, so later tests start without a fix.
        System.setProperty("standin.location.lat", "39.9250");
        System.setProperty("standin.location.lng", "116.4490");
        System.setProperty("standin.location.city", "北京市");
        java.util.Locale locale = java.util.Locale.getDefault();
        // The German locale writes decimals with a comma, yet the request must still carry the
        // longitude as 116.4490000, with a point and seven decimals.
        java.util.Locale.setDefault(java.util.Locale.GERMANY);
        try {
            final GjjCityBranchActivity a = launch(GjjCityBranchActivity.class, null);
            // The first attempt fails because the location permission has not been granted yet.
            waitFor(() -> "定位失败，请稍后重试".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
            // the user grants the location permission the screen asks for
            String[] asked = {android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION};
            shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(asked);
            // Request code 100, with grant result 0 (PERMISSION_GRANTED) for both permissions, is
            // delivered directly, as if the user had answered.
            a.onRequestPermissionsResult(100, asked, new int[]{0, 0});
            final ListView list = (ListView) a.findViewById(R.id.list);
            waitFor(() -> list.getAdapter().getCount() == 3);
            // With the fix set, the 朝阳 branch is listed first as the nearest.
            assertEquals("北京住房公积金管理中心朝阳管理部",
                    ((com.lormevio.data.GjjLocData) list.getAdapter().getItem(0)).getName());
            assertEquals("116.4490000", server.lastRequest("/gjj/branchlist.go").get("clongitude"));
        } finally {
            java.util.Locale.setDefault(locale);
            System.clearProperty("standin.location.lat");
            System.clearProperty("standin.location.lng");
            System.clearProperty("standin.location.city");
        }
    }

    /** The user scrolls the first page of records to its end, which asks for the next page. */
    private static void scrollToTheLastRecord(ListView list) {
        // Position 14 is the fifteenth and last row of the first page. Measuring and laying out
        // make the list bind it, which triggers the load of more records.
        list.setSelection(14);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    @Test
    public void paymentRecordsLoadMoreToTheLastPage() throws Exception {
        loginAs("13800138000");
        final PaymentRecordsActivity a = launch(PaymentRecordsActivity.class, null);
        final ListView list = (ListView) a.findViewById(R.id.list);
        waitFor(() -> list.getAdapter().getCount() == 15);
        scrollToTheLastRecord(list);
        waitFor(() -> {
            // Idles the main looper in 50 ms steps, so delayed posts run while waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return list.getAdapter().getCount() == 18;
        });
        // The last request asked for page 2, and the refresh indicator has stopped.
        assertEquals("2", server.lastRequest("/payment/records.go").get("pn"));
        assertFalse(((RefreshLayout) a.findViewById(R.id.refresh_layout)).isRefreshing());
        list.getChildAt(0).findViewById(R.id.payment_record_content).performClick();
        assertEquals(PaymentDetailActivity.class.getName(), nextScreen(a).getComponent().getClassName());
    }

    @Test
    public void aLoadMoreThatBringsNothingKeepsTheShownRecords() throws Exception {
        loginAs("13800138000");
        final PaymentRecordsActivity a = launch(PaymentRecordsActivity.class, null);
        final ListView list = (ListView) a.findViewById(R.id.list);
        waitFor(() -> list.getAdapter().getCount() == 15);
        // the later records are gone from the server by the time the next page is asked for
        server.data().getAsJsonObject("paymentRecords").add("13800138000", new com.google.gson.JsonArray());
        scrollToTheLastRecord(list);
        waitFor(() -> server.lastRequest("/payment/records.go").get("pn").equals("2"));
        Thread.sleep(300); // its answer reaches the main looper
        shadowOf(Looper.getMainLooper()).idle();
        // An empty page leaves the list shown with its 15 records, rather than clearing it.
        assertEquals(View.VISIBLE, a.findViewById(R.id.refresh_layout).getVisibility());
        assertEquals(15, list.getAdapter().getCount());
    }

    @Test
    public void withoutAFixPullingToRefreshListsTheCitysBranches() throws Exception {
        final GjjCityBranchActivity a = launch(GjjCityBranchActivity.class, null);
        waitFor(() -> "定位失败，请稍后重试".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        ((RefreshLayout) a.findViewById(R.id.refresh_layout)).startRefresh(); // the user pulls to refresh
        final ListView list = (ListView) a.findViewById(R.id.list);
        waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals("北京住房公积金管理中心东城管理部",
                ((com.lormevio.data.GjjLocData) list.getAdapter().getItem(0)).getName());
        // Without a fix, the branch request has no clatitude parameter at all.
        assertFalse(server.lastRequest("/gjj/branchlist.go").containsKey("clatitude"));
    }

    @Test
    public void paymentGuideShowsTabsAndAsksForLoginBeforePaying() throws Exception {
        final PaymentGuideActivity a = launch(PaymentGuideActivity.class, null);
        waitFor(() -> findText(a.getWindow().getDecorView(), "缴存流程") != null);
        a.findViewById(R.id.payment_guide_submit).performClick();
        // While logged out, submit only opens the login dialog in the activity's own manager.
        // After loginAs, the same button opens step 1.
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("LoginDialogFragment"));
        loginAs("13800138000");
        a.findViewById(R.id.payment_guide_submit).performClick();
        Intent next = nextScreen(a);
        assertEquals(PaymentStep1Activity.class.getName(), next.getComponent().getClassName());
    }
}
