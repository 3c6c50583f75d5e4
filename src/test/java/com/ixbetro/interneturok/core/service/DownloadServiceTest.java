/*
 * Tests saving a lesson for offline use, end to end against the local ApiServer stub. cacheLesson
 * runs the same loaders the screens use to fill the cached tables. save then asks LessonDownloader
 * to start a download, runs the started service through Host, and collects result codes from a
 * callback listener until a success or failure code arrives. The row, count and load helpers read
 * the provider and run loaders to completion, and they are public static. Each test starts the
 * server first and calls Host.endTest afterwards, then checks saved rows, the file on external
 * storage, notifications and toasts, or that a failure leaves no saved rows behind.
 */
package com.ixbetro.interneturok.core.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;

import com.ixbetro.interneturok.core.R;
import com.ixbetro.interneturok.core.api.handler.LessonInfoHandler;
import com.ixbetro.interneturok.core.api.handler.SectionsHandler;
import com.ixbetro.interneturok.core.api.handler.SubjectsHandler;
import com.ixbetro.interneturok.core.api.loader.LessonInfoLoader;
import com.ixbetro.interneturok.core.api.loader.QuestionsLoader;
import com.ixbetro.interneturok.core.api.loader.SectionsLoader;
import com.ixbetro.interneturok.core.api.loader.SubjectsLoader;
import com.ixbetro.interneturok.core.sqlite.Lesson;
import com.ixbetro.interneturok.core.sqlite.LessonInfo;
import com.ixbetro.interneturok.core.sqlite.SavedLessonInfo;
import com.ixbetro.interneturok.core.sqlite.SavedQuestion;
import com.ixbetro.interneturok.core.sqlite.SavedSchedule;
import com.ixbetro.interneturok.core.sqlite.SavedSection;
import com.ixbetro.interneturok.core.ui.MainActivity;
import com.ixbetro.interneturok.host.Host;
import com.ixbetro.interneturok.server.ApiServer;
import com.jaltatra.dk.sqlite.SQLiteUtils;
import com.jaltatra.dk.sqlite.dao.SQLiteDAOFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
public class DownloadServiceTest {

    @Before
    public void startServer() {
        ApiServer.ensureStarted();
    }

    @After
    public void endTest() {
        Host.endTest();
    }

    /** Fills the cached tables the way the All tab and the lesson screen do. */
    public static Lesson cacheLesson(int scheduleId, int lessonId) {
        Context c = RuntimeEnvironment.getApplication();
        ContentResolver cr = c.getContentResolver();
        // Loaders run one at a time, and load waits on each, so the Lesson row read at the end
        // reflects all four.
        load(new SubjectsLoader(c, new SubjectsHandler(cr)));
        load(new SectionsLoader(c, scheduleId, new SectionsHandler(cr, scheduleId)));
        load(new LessonInfoLoader(c, lessonId, new LessonInfoHandler(cr, SQLiteUtils.getBaseUri(LessonInfo.class))));
        load(new QuestionsLoader(c, lessonId));
        return row(Lesson.class, lessonId);
    }

    /** Saves a lesson as the lesson menu does; url null means the lesson info's video. */
    public static List<Integer> save(int scheduleId, int lessonId, String url) {
        Lesson lesson = cacheLesson(scheduleId, lessonId);
        // With url null, the video url comes from the cached LessonInfo row of this lesson.
        return save(lesson, url == null ? row(LessonInfo.class, lessonId).getUrl() : url);
    }

    /** Saves a lesson already shown on the lesson screen. */
    public static List<Integer> save(Lesson lesson, String url) {
        final int lessonId = lesson.getUid();
        final List<Integer> codes = new ArrayList<>();
        // Every callback must carry this lesson's id under lessonIdTag. Codes are kept in arrival
        // order, for example [2, 0] for progress and then success.
        ServiceCallbackListener listener = (id, intent, code, data) -> {
            assertEquals(lessonId, data.getInt("lessonIdTag"));
            codes.add(code);
        };
        LessonDownloader.INSTANCE.addCallbackListener(listener);
        LessonDownloader.INSTANCE.startDownload(RuntimeEnvironment.getApplication(), url, lesson);
        // Host.runStartedServices must report exactly one service, the one startDownload asked
        // for.
        assertEquals(1, Host.runStartedServices());
        // Only a final code ends the wait; progress codes alone keep it polling.
        Host.waitUntil("download result", () -> codes.contains(BaseIntentHandler.RESULT_SUCCESS)
                || codes.contains(BaseIntentHandler.RESULT_FAILURE));
        // LessonDownloader.INSTANCE is shared. Removing the listener keeps its lessonId assertion
        // away from later saves.
        LessonDownloader.INSTANCE.removeCallbackListener(listener);
        return codes;
    }

    public static <T extends com.jaltatra.dk.sqlite.dao.SQLiteDAO> T row(Class<T> cls, int id) {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        // Looks the row up by _id and returns null when nothing matches, which lets tests assert
        // that a row is absent. The try-with-resources closes the cursor in both cases.
        try (Cursor cursor = cr.query(SQLiteUtils.getBaseUri(cls), null, "_id=?", new String[]{String.valueOf(id)}, null)) {
            return cursor.moveToFirst() ? new SQLiteDAOFactory(cr).getInstance(cursor, cls) : null;
        }
    }

    public static int count(Class<?> cls) {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(SQLiteUtils.getBaseUri(cls), null, null, null, null)) {
            return cursor.getCount();
        }
    }

    /**
     * Runs a loader until its first delivery. The cursor is closed at once, since only the tables
     * the loader fills are wanted. The one-element array lets the lambda set the flag.
     */
    public static void load(Loader<Cursor> loader) {
        final boolean[] done = {false};
        loader.registerListener(0, (l, data) -> {
            if (data != null) data.close();
            done[0] = true;
        });
        loader.startLoading();
        Host.waitUntil("loader " + loader.getClass().getSimpleName(), () -> done[0]);
    }

    @Test
    public void saveWritesRowsFileAndToast() {
        final Application app = RuntimeEnvironment.getApplication();
        final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        final List<String> seen = new ArrayList<>();
        final PendingIntent[] tap = {null};
        // Runs on the service's thread at each change of the saved rows.
        app.getContentResolver().registerContentObserver(SQLiteUtils.getBaseUri(SavedLessonInfo.class), false,
                new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange) {
                        // Records "status/notification count" at each change of saved row 1. tap
                        // keeps the first notification's content intent, caught while the download
                        // runs, because no notification is left by the end.
                        SavedLessonInfo info = row(SavedLessonInfo.class, 1);
                        if (info != null) seen.add(info.getDownloadStatus() + "/" + shadowOf(nm).size());
                        if (tap[0] == null && shadowOf(nm).size() > 0) tap[0] = shadowOf(nm).getAllNotifications().get(0).contentIntent;
                    }
                });

        // [2, 0] is the progress code followed by the success code.
        assertEquals("[2, 0]", save(11, 1, null).toString()); // progress, then success

        // The first recorded change is the row marked DOWNLOADING, with one notification showing.
        assertEquals("DOWNLOADING/1", seen.get(0));
        SavedLessonInfo saved = row(SavedLessonInfo.class, 1);
        assertEquals(LessonInfo.DownloadStatus.FINISHED, saved.getDownloadStatus());
        File file = new File(saved.getLocalPath());
        // The file lies under the app's external files directory, and its length equals the stored
        // size.
        assertTrue(file.getPath().startsWith(app.getExternalFilesDir(null).getPath()));
        assertTrue(saved.getFileSize() > 0);
        assertEquals(saved.getFileSize(), file.length());
        // The progress notification is cleared once the download ends.
        assertEquals(0, shadowOf(nm).size());
        // a tap on the notification opens the Saved tab
        MainActivity main = Host.launch(MainActivity.class, shadowOf(tap[0]).getSavedIntent());
        // The intent saved in the notification's PendingIntent selects the Saved tab when
        // launched.
        assertEquals(MainActivity.TabTags.SAVED.getIndex(), main.getSupportActionBar().getSelectedNavigationIndex());
        assertEquals(app.getString(R.string.toast_lesson_added_to_saved), ShadowToast.getTextOfLatestToast());
        // A successful save also leaves a saved schedule, sections, questions and the lesson in
        // the Saved tables.
        assertEquals("5 класс", row(SavedSchedule.class, 11).getName());
        assertTrue(count(SavedSection.class) > 0);
        assertTrue(count(SavedQuestion.class) > 0);
        assertTrue(row(com.ixbetro.interneturok.core.sqlite.SavedLesson.class, 1) != null);
    }

    @Test
    public void failedDownloadRemovesRow() {
        // A URL on the stub server with no file behind it makes the download end with code 1
        // alone.
        String missing = RuntimeEnvironment.getApplication().getString(R.string.api__server_url) + "no-such-video.mp4";
        assertEquals("[1]", save(11, 1, missing).toString());
        // The failure leaves no saved lesson info and no saved schedule.
        assertEquals(0, count(SavedLessonInfo.class));
        assertEquals(0, count(SavedSchedule.class));
    }

    @Test
    public void storageDirectoryThatCannotBeMadeStopsTheSave() throws Exception {
        // a file where the app's files directory should be: the hidden directory cannot be made
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        // Deleting the directory and putting a plain file at its path leaves the service unable to
        // make its storage directory, so the save fails with code 1.
        assertTrue(dir.delete() && dir.createNewFile());
        assertEquals("[1]", save(11, 1, null).toString());
        Host.endTest();
        // This failed save copied no sections and showed no toast.
        assertEquals(0, count(SavedSection.class));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unknownActionDoesNothing() {
        ServiceHelper helper = new ServiceHelper();
        helper.setContext(RuntimeEnvironment.getApplication());
        // newAction starts DownloadService with an action the service does not handle. The
        // returned id is used later to check the action state.
        int id = helper.newAction("actionUnknown", new Bundle());
        // The service is built from the intent the helper started and is given one start command.
        DownloadService service = Robolectric.buildService(DownloadService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1).get();
        // The service stops itself without finishing the action: the id stays pending and no saved
        // row is written.
        Host.waitUntil("service stops itself", () -> shadowOf(service).isStoppedBySelf());
        assertTrue(helper.isPending(id));
        assertEquals(0, count(SavedLessonInfo.class));
    }
}
