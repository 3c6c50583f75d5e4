/*
 * Stand-in for the Android host's part under Robolectric, shared by the tests and the start:
 * Robolectric only records started activities and services, so this runs them, and it waits for
 * work that the app does on background threads. At a test's end it destroys the activities it ran.
 */
package com.ixbetro.interneturok.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;


import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

public final class Host {

    /** The activities launched in the running test; {@link #endTest} destroys them. */
    private static final List<ActivityController<?>> sLaunched = new ArrayList<>();

    private Host() {
    }

    /**
     * Idles the main looper until the condition holds; fails after 20 seconds.
     */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Starts, resumes and shows an activity the way the system would.
     */
    public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
        sLaunched.add(controller);
        return controller.setup().visible().get();
    }

    /**
     * Ends what a test started: destroys the activities it launched, as the system would, and waits
     * until no thread runs the app's code, so that no late result or write reaches the next test.
     */
    public static void endTest() {
        for (ActivityController<?> controller : sLaunched) {
            controller.close();
        }
        sLaunched.clear();
        waitUntil("background work", () -> Thread.getAllStackTraces().entrySet().stream()
                .noneMatch(e -> e.getKey() != Thread.currentThread() && Arrays.stream(e.getValue())
                        .anyMatch(f -> f.getClassName().startsWith("com.ixbetro.") || f.getClassName().startsWith("com.jaltatra."))));
    }

    /**
     * Runs the next activity the app asked to start, or returns null when it asked for none.
     */
    @SuppressWarnings("unchecked")
    public static Activity launchNextStarted() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null) {
            return null;
        }
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return launch(cls, intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs each service the app asked to start; returns how many ran.
     */
    @SuppressWarnings("unchecked")
    public static int runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        int count = 0;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                Robolectric.buildService(cls, intent).create().startCommand(0, ++count);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        return count;
    }
}
