/*
 * Tests the Featured tab of MainActivity, whose horizontal lists of new and popular lessons load
 * from the stub API server. setUp adds a StatusRecorder interceptor to the shared ApiHttpClient,
 * which logs each response's status and path into a static list so tests can look for 304 and 404
 * answers. tearDown removes the recorder and starts the server again, since some tests stop it.
 * The tests cover list content and tapping a lesson, conditional requests answered from the
 * HttpCache table, a missing list that must not count as no connection, and retrying after the
 * server was down.
 */
package com.ixbetro.interneturok.core.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.devsmart.android.ui.HorizontalListView;
import com.ixbetro.interneturok.core.R;
import com.ixbetro.interneturok.core.api.ApiConfig;
import com.ixbetro.interneturok.core.api.ApiHttpClient;
import com.ixbetro.interneturok.core.sqlite.HttpCache;
import com.ixbetro.interneturok.core.sqlite.NewLesson;
import com.ixbetro.interneturok.host.Host;
import com.ixbetro.interneturok.server.ApiServer;
import com.jaltatra.dk.http.context.HttpContext;
import com.jaltatra.dk.http.interceptor.ResponseInterceptor;
import com.jaltatra.dk.http.protocol.HttpHead;
import com.jaltatra.dk.sqlite.SQLiteUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
public class FeaturedLessonsFragmentTest {

    /** Status codes of the API answers, in the order they came. */
    static final List<String> sStatuses = new CopyOnWriteArrayList<>();

    public static class StatusRecorder implements ResponseInterceptor {
        @Override
        public void onIntercept(HttpHead head, HttpContext context) {
            // An entry looks like "304 /api/v1/lessons/ru/new.json": the status code, a space,
            // then the request path.
            sStatuses.add(head.getStatusCode() + " " + head.getRequestUri().getPath());
        }
    }

    @Before
    public void setUp() {
        ApiServer.ensureStarted();
        sStatuses.clear();
        // ApiHttpClient.getInstance() is shared across tests, so the recorder added here must be
        // removed in tearDown.
        ApiHttpClient.getInstance().addInterceptor(new StatusRecorder());
    }

    @After
    public void tearDown() {
        Host.endTest();
        // The recorder is removed by its class, which matches the instance added in setUp.
        ApiHttpClient.getInstance().removeInterceptor(StatusRecorder.class);
        ApiServer.ensureStarted();
    }

    private static MainActivity launchLoaded() {
        MainActivity activity = Host.launch(MainActivity.class, null);
        // Loaded means 3 new and 4 popular child views, the counts the stub data gives.
        Host.waitUntil("both lists", () -> list(activity, R.id.hlv_new).getChildCount() == 3
                && list(activity, R.id.hlv_popular).getChildCount() == 4);
        return activity;
    }

    private static HorizontalListView list(MainActivity activity, int id) {
        return (HorizontalListView) activity.findViewById(id);
    }

    @Test
    public void showsNewAndPopularLessonsAndATapOpensTheLesson() {
        MainActivity activity = launchLoaded();
        HorizontalListView newLessons = list(activity, R.id.hlv_new);
        View first = newLessons.getChildAt(0);
        assertEquals("Доли и дроби", ((TextView) first.findViewById(R.id.tv_description)).getText().toString());
        assertEquals("13:22", ((TextView) first.findViewById(R.id.tv_length)).getText().toString());
        assertEquals("Натуральные числа и шкалы", ((TextView) list(activity, R.id.hlv_popular).getChildAt(0)
                .findViewById(R.id.tv_description)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.progress_new).getVisibility());
        // The preview image can arrive after the text, so its drawable is polled for.
        Host.waitUntil("a preview", () -> ((ImageView) first.findViewById(R.id.iv_preview)).getDrawable() != null);

        View second = newLessons.getChildAt(1);
        // HorizontalListView gets raw touch events. A point 5 pixels inside the second child makes
        // the tap land on lesson 5.
        tap(newLessons, second.getLeft() + 5, second.getTop() + 5);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LessonActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(5, started.getIntExtra("lessonIdTag", 0));
        // The extra names NewLesson, the table the tapped lesson came from.
        assertEquals(NewLesson.class.getName(), started.getStringExtra("classNameTag"));
    }

    @Test
    public void anUnchangedListIsAnswered304AndShowsTheStoredRows() {
        launchLoaded();
        String url = ApiConfig.getNewLessonsUrl(RuntimeEnvironment.getApplication());
        try (Cursor cache = RuntimeEnvironment.getApplication().getContentResolver().query(
                SQLiteUtils.getBaseUri(HttpCache.class), new String[]{"etag", "last_modified"}, "url=?", new String[]{url}, null)) {
            // The first load stored a quoted ETag and the list's Last-Modified as milliseconds for
            // this URL.
            assertTrue(cache.moveToFirst());
            assertTrue(cache.getString(0).startsWith("\""));
            assertEquals(1394010000000L, cache.getLong(1));
        }

        // The list is cleared so that only the second launch's answers are checked.
        sStatuses.clear();
        MainActivity again = launchLoaded();
        // The status list is the failure message, so a failure shows what came back instead of
        // 304.
        assertTrue(sStatuses.toString(), sStatuses.contains("304 /api/v1/lessons/ru/new.json"));
        assertTrue(sStatuses.toString(), sStatuses.contains("304 /api/v1/lessons/ru/top.json"));
        assertEquals("Доли и дроби", ((TextView) list(again, R.id.hlv_new).getChildAt(0)
                .findViewById(R.id.tv_description)).getText().toString());
    }

    @Test
    public void aMissingListIsNotANoConnection() throws Exception {
        File data = new File("stubs/server/data.json");
        byte[] saved = Files.readAllBytes(data.toPath());
        try {
            // Renaming the top key in the stub data makes the server answer 404 for the popular
            // list, while the new list still loads.
            Files.writeString(data.toPath(), new String(saved, "UTF-8").replace("\"top\"", "\"was_top\""));
            MainActivity activity = Host.launch(MainActivity.class, null);
            Host.waitUntil("the 404", () -> sStatuses.contains("404 /api/v1/lessons/ru/top.json"));
            Host.waitUntil("new lessons", () -> list(activity, R.id.hlv_new).getChildCount() == 3);
            Thread.sleep(300); // the error is posted to the main thread right after the 404
            // Running the main looper delivers the posted error before the checks.
            shadowOf(activity.getMainLooper()).idle();
            // A 404 is not a connection error: the placeholder stays hidden and the popular list
            // keeps its progress view.
            assertEquals(View.GONE, activity.findViewById(R.id.placeholder_no_connection).getVisibility());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_top).getVisibility());
        } finally {
            // The stub data file is restored even when an assertion fails, since the other tests
            // read it.
            Files.write(data.toPath(), saved);
        }
    }

    @Test
    public void withTheServerDownThePlaceholderShowsAndATapLoadsAgain() {
        ApiServer.stop();
        MainActivity activity = Host.launch(MainActivity.class, null);
        View placeholder = activity.findViewById(R.id.placeholder_no_connection);
        Host.waitUntil("the placeholder", () -> placeholder.getVisibility() == View.VISIBLE);
        // The content root is hidden while the placeholder shows.
        assertEquals(View.GONE, activity.findViewById(R.id.content_root).getVisibility());

        ApiServer.ensureStarted();
        // performClick returns true only when a click listener is set. Here that listener starts
        // the retry.
        assertTrue(placeholder.performClick());
        Host.waitUntil("both lists", () -> list(activity, R.id.hlv_new).getChildCount() == 3
                && list(activity, R.id.hlv_popular).getChildCount() == 4);
        assertEquals(View.GONE, placeholder.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.content_root).getVisibility());
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down and up come 50 ms apart at the same point, a touch with no movement.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
    }
}
