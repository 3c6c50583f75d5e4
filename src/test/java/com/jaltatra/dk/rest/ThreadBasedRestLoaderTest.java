package com.jaltatra.dk.rest;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.ixbetro.interneturok.core.api.handler.SubjectsHandler;
import com.ixbetro.interneturok.core.api.loader.SubjectsLoader;
import com.ixbetro.interneturok.host.Host;
import com.ixbetro.interneturok.server.ApiServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ThreadBasedRestLoaderTest {

    @After
    public void endTest() {
        Host.endTest();
    }

    @Test
    public void aReplacedResultAndTheLastOneAtResetAreClosed() {
        ApiServer.ensureStarted();
        Context app = RuntimeEnvironment.getApplication();
        // with caches the local copy and the server's answer are delivered one after the other
        ThreadBasedRestLoader loader = new SubjectsLoader(app, new SubjectsHandler(app.getContentResolver())).setUseCaches(true);
        final List<Cursor> delivered = new ArrayList<>();
        loader.registerListener(0, (l, data) -> delivered.add(data));
        loader.startLoading();
        // waitUntil idles the main looper, so deliveries posted there run, and it fails after 20
        // seconds.
        Host.waitUntil("two results", () -> delivered.size() == 2);

        // The first result is the cached copy; it is closed once the server's answer replaces it.
        assertTrue(delivered.get(0).isClosed());
        assertFalse(delivered.get(1).isClosed());
        loader.reset();
        // Reset closes the result still held, which no newer one had replaced.
        assertTrue(delivered.get(1).isClosed());
    }
}
