/*
 * The start command (see README): the host's part only. It starts the stand-in server, boots
 * the app under Robolectric from its launcher SplashActivity, lets the clock run, follows each
 * activity that is started, prints each screen's visible text and saves a PNG of each under
 * target/screens/. On the first-run intro it swipes to the last page and taps its button, as a
 * first-time user does. Run: mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.lormevio.standin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.soloader.SoLoader;
import android.support.v4.view.ViewPager;

import com.lormevio.fundnj.R;
import com.lormevio.funds.IntroActivity;
import com.lormevio.funds.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        SoLoader.setInTestMode();
        StandInServer server = new StandInServer(0).start();
        try {
            RuntimeEnvironment.getApplication();
            Activity current = Robolectric.buildActivity(SplashActivity.class).setup().get();
            int n = 1;
            while (current != null && n <= 10) {
                settle(3000);
                show(n++, current);
                Intent next = nextScreen(current);
                if (next == null && passIntro(current)) {
                    settle(500);
                    next = nextScreen(current);
                }
                if (next == null) {
                    break;
                }
                Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                current = Robolectric.buildActivity(cls, next).setup().get();
            }
            System.out.println("Furthest screen reached: " + (current == null ? "-" : current.getClass().getSimpleName()));
        } finally {
            server.stop();
        }
    }

    /** The next activity of this app that was started (system requests such as permissions skipped). */
    private static Intent nextScreen(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        while (next != null && next.getComponent() == null) {
            next = shadowOf(activity).getNextStartedActivity();
        }
        return next;
    }

    /** On the intro: go to the last page and tap the button that leads on. */
    private static boolean passIntro(Activity activity) {
        if (!(activity instanceof IntroActivity)) {
            return false;
        }
        ViewPager pager = (ViewPager) activity.findViewById(R.id.intro_pager);
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        settleQuietly();
        activity.findViewById(R.id.intro_enter).performClick();
        return true;
    }

    private static void settleQuietly() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the clock run in steps, so that network answers and delayed steps both land. */
    private static void settle(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    private static void show(int n, Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        StringBuilder text = new StringBuilder();
        collectText(root, text);
        System.out.println("== Screen " + n + ": " + activity.getClass().getSimpleName());
        System.out.println(text.length() == 0 ? "(no text)" : text.toString().trim());
        int w = 360;
        int h = 640;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File png = new File(dir, n + "-" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(saved " + png.getPath() + ")");
    }

    private static void collectText(View view, StringBuilder into) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            into.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectText(group.getChildAt(i), into);
            }
        }
    }
}
