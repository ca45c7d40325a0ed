package com.lormevio.funds;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.soloader.SoLoader;
import com.lormevio.standin.StandInServer;
import com.lormevio.util.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.LooperMode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stand-in server (which points the app's http requests at itself) before the
 * application is created.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTestBase {
    protected StandInServer server;

    @Before
    public void startServer() throws Exception {
        SoLoader.setInTestMode();
        server = new StandInServer(0).start();
        // each test is a fresh process: the stats library registers its page tracker once per process
        org.robolectric.util.ReflectionHelpers.setStaticField(com.belnorex.yystat.StatFacade.class, "initialized", false);
        RuntimeEnvironment.getApplication();
    }

    private final List<ActivityController<?>> launched = new ArrayList<>();

    @After
    public void stopServer() {
        for (ActivityController<?> c : launched) {
            if (!c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
        server.stop();
    }

    /** Starts a screen as the app does; it is closed after the test. */
    protected <T extends Activity> T launch(Class<T> cls, Intent intent) {
        ActivityController<T> c = intent == null ? Robolectric.buildActivity(cls) : Robolectric.buildActivity(cls, intent);
        launched.add(c);
        return c.setup().get();
    }

    /** Leaves a launched screen as the user does: it is paused, stopped and destroyed. */
    protected void close(Activity activity) {
        for (ActivityController<?> c : launched) {
            if (c.get() == activity) {
                c.pause().stop().destroy();
            }
        }
    }

    /** The next screen of this app that the activity started (system requests skipped). */
    protected static Intent nextScreen(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        while (next != null && next.getComponent() == null) {
            next = shadowOf(activity).getNextStartedActivity();
        }
        return next;
    }

    /** Stores a server session as a finished SMS login does. */
    protected void loginAs(String mobile) {
        String[] session = server.session(mobile);
        AppUtils.setLocalValue("appId", session[0]);
        AppUtils.setLocalValue("accessToken", session[1]);
        AppUtils.setLocalValue("LOCAL_USER_INFO_MOBILENO_KEY", mobile);
        AppUtils.setLocalValue("LOCAL_USER_PHONE_KEY", mobile);
    }

    /** The first visible TextView under root whose text is exactly text, or null. */
    protected static TextView findText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A shown dialog that holds the text, or null. */
    protected static android.app.Dialog shownDialogWith(String text) {
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && findText(d.getWindow().getDecorView(), text) != null) {
                return d;
            }
        }
        return null;
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not met in time");
    }
}
