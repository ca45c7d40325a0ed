/*
 * Tests the app's statistics, device-id and push parts, which run outside its screens. The
 * statistics tests run activity lifecycles or the splash screen, then runStatService to handle the
 * queued service starts. StatFacade.checkAndUpload then queues an upload, and a second run sends
 * it. StatsUploads.RECEIVED collects what arrived and is cleared at the start of each statistics
 * test. The push tests send the broadcasts the push client uses and check the notification, the
 * unread dot and the reply broadcast.
 */
package com.lormevio.funds;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.belnorex.yystat.StatFacade;
import com.belnorex.yystat.YYStatService;
import com.lormevio.fundnj.R;
import com.lormevio.push.data.MessageData;
import com.lormevio.standin.StatsUploads;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OutsideServicesTest extends AppTestBase {

    /** Runs every service start the app asked for, as the system does. */
    private static void runStatService(Application app) {
        // Robolectric records startService calls instead of running them. The loop hands each
        // recorded intent, in order, to the protected onHandleIntent through reflection. It stops
        // when none are left, so services started while handling are run too.
        YYStatService service = Robolectric.buildIntentService(YYStatService.class).create().get();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ReflectionHelpers.callInstanceMethod(service, "onHandleIntent",
                    ReflectionHelpers.ClassParameter.from(Intent.class, intent));
        }
    }

    @Test
    public void eachPageVisitedIsRecordedFromEnterToExit() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StatsUploads.RECEIVED.clear();
        // the more screen stays underneath while About is open
        org.robolectric.android.controller.ActivityController<?> more = Robolectric.buildActivity(UserMoreActivity.class).setup();
        Thread.sleep(20);
        more.pause().stop();
        org.robolectric.android.controller.ActivityController<?> about = Robolectric.buildActivity(AboutActivity.class).setup();
        Thread.sleep(20);
        // About is destroyed before More, in the order that going back would follow.
        about.pause().stop().destroy();
        more.destroy();
        // The first run records the page events. checkAndUpload starts more service work, which
        // the second run carries out.
        runStatService(app);
        StatFacade.checkAndUpload(app);
        runStatService(app);
        String sent = String.join("", StatsUploads.RECEIVED);
        for (String page : new String[]{"AboutActivity", "UserMoreActivity"}) {
            // Groups 1 and 2 are the page's enter and exit times. The whole upload text is the
            // failure message, so a mismatch shows what was sent.
            java.util.regex.Matcher m = java.util.regex.Pattern.compile(
                    "\"page\":\"com.lormevio.funds." + page + "\",\"enter\":(\\d+),\"exit\":(\\d+),\"flag\":1").matcher(sent);
            assertTrue(sent, m.find());
            assertTrue(sent, Long.parseLong(m.group(2)) > Long.parseLong(m.group(1)));
        }
    }

    @Test
    public void appStartIsStoredEncodedAndUploaded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StatsUploads.RECEIVED.clear();
        launch(SplashActivity.class, null);
        runStatService(app);
        File dir = new File(app.getFilesDir(), ".YYStat");
        // Logs are .bin files in files/.YYStat. Read as UTF-8, the first one must not contain
        // "baseData" in plain text, which shows the stored log is encoded.
        File[] logs = dir.listFiles((d, name) -> name.endsWith(".bin"));
        assertTrue(logs.length > 0);
        assertFalse(new String(Files.readAllBytes(logs[0].toPath()), "UTF-8").contains("baseData"));

        StatFacade.checkAndUpload(app);
        runStatService(app);
        boolean found = false;
        // The test passes if any uploaded log contains the "androidStart" key.
        for (String log : StatsUploads.RECEIVED) {
            found |= log.contains("\"androidStart\"");
        }
        assertTrue(StatsUploads.RECEIVED.toString(), found);
        assertEquals("https", server.lastRequest("/upload/uploadFile.go").get(":scheme"));
    }

    @Test
    public void deviceIdsAreSavedOnTheFirstRunAndReadBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE);
        // Saving needs both storage permissions granted above. Reading back returns the first id
        // at index 1 of the array.
        assertTrue(com.belnorex.yystat.YYUtil.saveDeviceIdToSdCard(app, "860000000000001", "a1b2c3", "", ""));
        assertEquals("860000000000001", com.belnorex.yystat.YYUtil.loadSavedDeviceInfo(app)[1]);
    }

    @Test
    public void pushMessageNotifiesAndLightsTheDot() throws Exception {
        final FundHomeActivity home = launch(FundHomeActivity.class, null);
        // A running task topped by the home screen makes the app see itself in the foreground.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(home, FundHomeActivity.class);
        ActivityManager am = (ActivityManager) home.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setTasks(Collections.singletonList(task));

        Intent push = new Intent("com.lormevio.push.ACTION_MSG_RECEVIED");
        // The 9 given to MessageData is the id the notification is then looked up by.
        push.putExtra("PARAMS_SENDSTR", new MessageData("您的提取申请已受理", 9, 1L));
        // setPackage limits the broadcast to the app's own receivers.
        push.setPackage(home.getPackageName());
        home.sendBroadcast(push);
        waitFor(() -> home.findViewById(R.id.message_hint_view).getVisibility() == View.VISIBLE);
        NotificationManager nm = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("客服消息", shadowOf(nm).getNotification(9).extras.getString("android.title"));
    }

    @Test
    public void lostPushConnectionSendsTheInitialMessage() throws Exception {
        loginAs("13800138000");
        Application app = RuntimeEnvironment.getApplication();
        Intent lost = new Intent("com.lormevio.push.ACTION_MSG_UNCONNECTED");
        lost.setPackage(app.getPackageName());
        app.sendBroadcast(lost);
        // Scans every broadcast sent so far. The first ACTION_MSG_INITIAL found decides the
        // result, and its PARAMS_SENDSTR must contain the logged-in phone.
        waitFor(() -> {
            for (Intent i : shadowOf(app).getBroadcastIntents()) {
                if ("com.lormevio.push.ACTION_MSG_INITIAL".equals(i.getAction())) {
                    return i.getStringExtra("PARAMS_SENDSTR").contains("13800138000");
                }
            }
            return false;
        });
    }
}
