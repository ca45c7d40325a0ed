/*
 * Robolectric tests of the launch flow: the splash screen hands off to a three-page intro after
 * 1.5 s of main-looper time, and a check against the test server's splash version updates the
 * stored SPLASH_VERSION preference and the cached splash.jpg.
 */
package com.lormevio.funds;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.lormevio.fundnj.R;
import com.lormevio.util.PrefUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SplashActivityTest extends AppTestBase {

    @Test
    public void splashShowsBundledImageThenIntroPagesSwipe() throws Exception {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        assertNotNull(splash.get().findViewById(R.id.splash_image).getBackground());

        // Moves the main looper's clock forward 1500 ms so posts due in that time run; the
        // hand-off to the intro screen must fall inside this window.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());

        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, next).setup().get();
        ViewPager pager = (ViewPager) intro.findViewById(R.id.intro_pager);
        assertEquals(3, pager.getAdapter().getCount());
        // Passing false jumps straight to the last of the three pages (index 2) with no smooth
        // scroll, so no more looper idling is needed.
        pager.setCurrentItem(2, false);
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void newerServerVersionDownloadsImageShownAtNextLaunch() throws Exception {
        final ActivityController<SplashActivity> first = Robolectric.buildActivity(SplashActivity.class).setup();
        final File image = new File(first.get().getCacheDir(), "splash.jpg");
        // Waits for both the non-empty image file and the stored version 2, so the second launch
        // starts after the download has finished.
        waitFor(() -> image.length() > 0 && PrefUtils.getInt("SPLASH_VERSION", 0) == 2);
        first.destroy();

        SplashActivity second = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Unlike the first launch, the splash view here has no background.
        assertNull(second.findViewById(R.id.splash_image).getBackground());
    }

    @Test
    public void serverVersionZeroClearsStoredVersion() throws Exception {
        PrefUtils.putInt("SPLASH_VERSION", 5);
        server.data().getAsJsonObject("splash").addProperty("version", 0);
        Robolectric.buildActivity(SplashActivity.class).setup();
        // A default of -1 keeps a missing key from passing as 0, so only a stored 0 ends the wait.
        waitFor(() -> PrefUtils.getInt("SPLASH_VERSION", -1) == 0);
        assertFalse(server.requests.isEmpty());
    }
}
