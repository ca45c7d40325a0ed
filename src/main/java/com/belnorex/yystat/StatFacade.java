/*
 * Public entry point for usage statistics. `init` registers an activity-lifecycle tracker once,
 * and on every call it sends an init request to the background service. Each other call forwards
 * an event, page-visit or upload request to that service, but only after `init` has run in this
 * process. The tracker turns each resume and pause into a page enter or exit record. It also asks
 * for an upload when its count of live activities drops to zero.
 */
package com.belnorex.yystat;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.belnorex.yystat.model.BaseData;

public class StatFacade {

    /**
     * Process-wide flag, set by the first init and never cleared. Until it is set, every track
     * method logs an error and drops its data.
     */
    private static boolean initialized = false;

    public static void init(Application application, BaseData baseData) {
        // Stops repeated init calls from registering a second tracker, which would double every
        // page record. The service init below still runs on each call.
        if (!initialized) {
            // Lifecycle callbacks exist only from API 14, so on older devices no page records or
            // automatic uploads are produced.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                application.registerActivityLifecycleCallbacks(new ActivityTracker());
            }
            initialized = true;
        }
        YYStatService.startInit(application.getApplicationContext(), baseData);
    }

    /**
     * 统计启动app事件
     * @param context Application Context
     */
    public static void trackAppStart(Context context) {
        if (!initialized) {
            Log.e("YYStat", "init() method not call! Event will not be collected!");
            return;
        }
        // App launch is stored as an ordinary event with a fixed id and no extra data.
        trackEvent(context, "androidStart", null);
    }

    public static void trackEvent(Context context, String id, String extra) {
        if (!initialized) {
            Log.e("YYStat", "init() method not call! Event will not be collected!");
            return;
        }

        YYStatService.startEvent(context, id, extra);
    }

    public static void checkAndUpload(Context context) {
        if (!initialized) {
            Log.e("YYStat", "init() method not call! Event will not be collected!");
            return;
        }

        // Passing true forces the current log to rotate whenever it holds any record, not only
        // once it reaches the size limit.
        YYStatService.startCheck(context, true);
    }

    private static void trackPageEnter(Activity activity) {
        if (!initialized) {
            Log.e("YYStat", "init() method not call! Event will not be collected!");
            return;
        }

        // The page name is the activity's canonical class name, so every instance of one activity
        // class shares a page name. For anonymous or local classes the canonical name is null.
        YYStatService.startHistory(activity.getApplicationContext(), activity.getClass().getCanonicalName(), true);
    }

    private static void trackPageExit(Activity activity) {
        if (!initialized) {
            Log.e("YYStat", "init() method not call! Event will not be collected!");
            return;
        }

        YYStatService.startHistory(activity.getApplicationContext(), activity.getClass().getCanonicalName(), false);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private static final class ActivityTracker implements Application.ActivityLifecycleCallbacks {
        /**
         * Counts activities created but not yet destroyed. It has no locking because lifecycle
         * callbacks are delivered on the main thread.
         */
        int activeCount = 0;
        @Override
        public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            activeCount++;
        }

        @Override
        public final void onActivityDestroyed(Activity activity) {
            activeCount--;
            // When the last live activity goes away, the collected log is forced out. For example,
            // after 2 creates and 2 destroys the count is 0.
            if (activeCount <= 0) {
                checkAndUpload(activity.getApplicationContext());
            }
        }

        @Override
        public final void onActivityPaused(Activity activity) {
            trackPageExit(activity);
        }

        @Override
        public final void onActivityResumed(Activity activity) {
            trackPageEnter(activity);
        }

        @Override
        public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

        @Override
        public final void onActivityStarted(Activity activity) {}

        @Override
        public final void onActivityStopped(Activity activity) {}
    }
}
