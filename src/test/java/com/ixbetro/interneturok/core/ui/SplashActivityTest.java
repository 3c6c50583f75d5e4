/*
 * Tests the splash screen. On a tablet configuration it starts MainActivity once SPLASH_DELAY has
 * passed, and MainActivity shows three tabs with the saved tab last. If the splash is paused
 * during the delay, it starts nothing until it is resumed and another delay passes. On a phone
 * configuration it shows a not-supported toast and finishes without starting any screen.
 */
package com.ixbetro.interneturok.core.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixbetro.interneturok.core.R;
import com.ixbetro.interneturok.host.Host;
import com.ixbetro.interneturok.server.ApiServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @After
    public void endTest() {
        Host.endTest();
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void tabletGoesOnToMainScreenWithThreeTabs() {
        ApiServer.ensureStarted();
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        // Nothing is started before the delay has passed.
        assertTrue(Host.launchNextStarted() == null);

        // Advancing the main looper's clock by exactly SPLASH_DELAY runs the start that the splash
        // posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SplashActivity.SPLASH_DELAY));
        MainActivity main = (MainActivity) Host.launchNextStarted();

        assertEquals(3, main.getSupportActionBar().getTabCount());
        // The saved tab is the third, at index 2.
        assertEquals(splash.getString(R.string.ttl_tab_saved), main.getSupportActionBar().getTabAt(2).getText());
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void splashPausedDuringTheDelayGoesOnAfterItResumes() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        splash.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SplashActivity.SPLASH_DELAY));
        // Paused for the whole delay, the splash starts nothing.
        assertNull(shadowOf(splash.get()).getNextStartedActivity());

        splash.resume();
        // After resume, idling one more full delay is what brings the start of MainActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SplashActivity.SPLASH_DELAY));
        assertEquals(MainActivity.class.getName(), shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
        splash.pause().stop().destroy();
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void phoneGetsNotSupportedToastAndCloses() {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        // The toast is shown as soon as the screen is set up, before any delay passes.
        assertEquals(splash.getString(R.string.device_not_supported_yet), ShadowToast.getTextOfLatestToast());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SplashActivity.SPLASH_DELAY));
        // Once the delay has passed, the phone splash is finishing and has started nothing.
        assertTrue(splash.isFinishing());
        assertTrue(Host.launchNextStarted() == null);
    }
}
