/*
 * Tests the saved-lessons tab of MainActivity on a tablet configuration, with the local API server
 * started before each test. Lessons are put into the database with helpers from
 * DownloadServiceTest, and then the tab is opened. The tab's list is read by walking its children:
 * each ContainerItem holds up to two lesson cells, and every other child is a group title. The
 * tests cover a download shown in progress and then finished, a lesson saved from the featured tab
 * being listed under its schedule, a lesson changed on the server being marked and updated, and
 * multi-select delete. Loaders and downloads finish off the main thread, so checks wait through
 * Host.waitUntil.
 */
package com.ixbetro.interneturok.core.ui;

import static com.ixbetro.interneturok.core.service.DownloadServiceTest.cacheLesson;
import static com.ixbetro.interneturok.core.service.DownloadServiceTest.count;
import static com.ixbetro.interneturok.core.service.DownloadServiceTest.load;
import static com.ixbetro.interneturok.core.service.DownloadServiceTest.row;
import static com.ixbetro.interneturok.core.service.DownloadServiceTest.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.ixbetro.interneturok.core.R;
import com.ixbetro.interneturok.core.api.handler.LessonInfoHandler;
import com.ixbetro.interneturok.core.api.loader.LessonInfoLoader;
import com.ixbetro.interneturok.core.service.LessonDownloader;
import com.ixbetro.interneturok.core.sqlite.Lesson;
import com.ixbetro.interneturok.core.sqlite.LessonInfo;
import com.ixbetro.interneturok.core.sqlite.NewLesson;
import com.ixbetro.interneturok.core.sqlite.SavedLessonInfo;
import com.ixbetro.interneturok.core.sqlite.SavedSchedule;
import com.ixbetro.interneturok.host.Host;
import com.ixbetro.interneturok.server.ApiServer;
import com.jaltatra.dk.sqlite.SQLiteUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
public class SavedLessonsFragmentTest {

    @Before
    public void startServer() {
        ApiServer.ensureStarted();
    }

    @After
    public void endTest() {
        Host.endTest();
    }

    private static SavedLessonsFragment openSavedTab() {
        MainActivity activity = Host.launch(MainActivity.class, new Intent());
        // Selecting the navigation item at the saved tab's index shows that tab. Its fragment is
        // tagged with its class name, and it appears only after the fragment transaction runs,
        // hence the wait.
        activity.getSupportActionBar().setSelectedNavigationItem(MainActivity.TabTags.SAVED.getIndex());
        Host.waitUntil("saved tab", () -> activity.getSupportFragmentManager()
                .findFragmentByTag(SavedLessonsFragment.class.getName()) != null);
        return (SavedLessonsFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(SavedLessonsFragment.class.getName());
    }

    /** Clicks a button of the message dialog now shown. */
    private static void answerDialog(SavedLessonsFragment f, String message, int button) {
        // The dialog is added by a fragment transaction, so it is waited for. Its message is
        // checked before pressing, so the wrong dialog is never answered.
        Host.waitUntil("dialog", () -> f.getFragmentManager().findFragmentByTag("downloadDialog") != null);
        Dialog dialog = ((DialogFragment) f.getFragmentManager().findFragmentByTag("downloadDialog")).getDialog();
        assertEquals(message, ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        dialog.findViewById(button).performClick();
        // Runs what the button click posted, such as starting a screen or a service.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The TextView showing the text, searched under the root. */
    private static View withText(View root, String text) {
        // Depth-first search that returns the first matching TextView in child order, or null if
        // none matches.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        // A root that is not a ViewGroup fails the loop condition at once, so leaves end the
        // recursion.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = withText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Taps the cell and returns the lesson screen it opened. */
    private static String openedVideo(View cell, int button, SavedLessonsFragment f) {
        // A button of 0 means no dialog is expected. Any other id answers the update question with
        // that button. The return value is the video URI the opened lesson screen plays; for a
        // saved lesson this is the local file path.
        cell.performClick();
        if (button != 0) answerDialog(f, f.getString(R.string.dialog_msg_update_question), button);
        Activity lesson = Host.launchNextStarted();
        VideoView video = (VideoView) lesson.findViewById(R.id.videoPlayer);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the screen starts its loaders later
        // The URI is set only after the lesson info loads, so the method waits for it rather than
        // reading at once.
        Host.waitUntil("video", () -> shadowOf(video).getVideoURIString() != null);
        return shadowOf(video).getVideoURIString();
    }

    /** The lesson cells and group titles now on screen. */
    private static List<View> cells(SavedLessonsFragment f, List<String> titles) {
        ViewGroup list = (ViewGroup) f.getView().findViewById(android.R.id.list);
        List<View> cells = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            // Each ContainerItem has two slots. A missing or hidden slot is skipped, so a row
            // holding one lesson yields one cell.
            if (v instanceof ContainerItem) {
                View cell = ((ContainerItem) v).get(0);
                if (cell != null && cell.getVisibility() == View.VISIBLE) cells.add(cell);
                cell = ((ContainerItem) v).get(1);
                if (cell != null && cell.getVisibility() == View.VISIBLE) cells.add(cell);
            } else if (titles != null) {
                titles.add(((TextView) v.findViewById(R.id.title)).getText().toString());
            }
        }
        return cells;
    }

    @Test
    public void savingShowsLessonDownloadingThenFinished() throws Exception {
        SavedLessonsFragment f = openSavedTab();
        // With nothing saved, the tab shows its no-data placeholder, so the later cell is known to
        // come from this download.
        Host.waitUntil("placeholder", () -> f.getView().findViewById(R.id.placeholder_no_data).getVisibility() == View.VISIBLE);
        Lesson lesson = cacheLesson(11, 1);
        String url = row(LessonInfo.class, 1).getUrl();
        // Holds the service's thread once the size is known, until the tab has shown the download.
        CountDownLatch shown = new CountDownLatch(1);
        Thread[] service = {null};
        f.getActivity().getContentResolver().registerContentObserver(SQLiteUtils.getBaseUri(SavedLessonInfo.class), false,
                new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange) {
                        // The first notification from a thread other than the main one marks that
                        // thread as the service's thread. Notifications on the main thread never
                        // block.
                        if (service[0] == null && Looper.myLooper() != Looper.getMainLooper()) service[0] = Thread.currentThread();
                        // Once the saved row has a file size above 0, the service thread waits on
                        // the latch for at most 20 seconds. The timeout means a failing check
                        // cannot hang the run, and an interrupt just ends the wait.
                        if (service[0] == Thread.currentThread() && row(SavedLessonInfo.class, 1).getFileSize() > 0) {
                            try { shown.await(20, TimeUnit.SECONDS); } catch (InterruptedException e) { }
                        }
                    }
                });
        LessonDownloader.INSTANCE.startDownload(f.getActivity(), url, lesson);
        // startDownload only records the service start; runStartedServices then runs it, and the
        // download proceeds on the service's thread.
        Host.runStartedServices();
        Host.waitUntil("downloading", () -> cells(f, null).size() == 1
                && cells(f, null).get(0).findViewById(R.id.lay_progress).getVisibility() == View.VISIBLE);
        // While the download is held, the cell shows its progress layout and hides the
        // description.
        assertEquals(View.GONE, cells(f, null).get(0).findViewById(R.id.description).getVisibility());
        // Releasing the latch lets the held service thread finish the download, after which the
        // cell swaps progress for description.
        shown.countDown();
        Host.waitUntil("finished", () -> cells(f, null).get(0).findViewById(R.id.lay_progress).getVisibility() == View.GONE
                && cells(f, null).get(0).findViewById(R.id.description).getVisibility() == View.VISIBLE);
    }

    @Test
    public void lessonSavedFromFeaturedTabBeforeAllTabIsListedUnderItsSchedule() {
        MainActivity main = Host.launch(MainActivity.class, new Intent());
        // The launched MainActivity loads the new lessons, so lesson 5 appears in NewLesson
        // without this test inserting it.
        Host.waitUntil("new lessons", () -> row(NewLesson.class, 5) != null);
        // Loads lesson 5's info into the LessonInfo table, because save needs that row's URL.
        load(new LessonInfoLoader(main, 5, new LessonInfoHandler(main.getContentResolver(), SQLiteUtils.getBaseUri(LessonInfo.class))));
        assertEquals("[2, 0]", save(row(NewLesson.class, 5), row(LessonInfo.class, 5).getUrl()).toString());

        SavedLessonsFragment f = openSavedTab();
        Host.waitUntil("listed", () -> cells(f, null).size() == 1);
        List<String> titles = new ArrayList<>();
        assertEquals("Округление чисел", ((TextView) cells(f, titles).get(0).findViewById(R.id.title)).getText().toString());
        // Group titles are the subject and the grade of the schedule that the lesson was saved
        // under.
        assertEquals("[Математика, 6 класс]", titles.toString());
    }

    @Test
    public void changedLessonIsMarkedAndUpdateDownloadsItAgain() throws Exception {
        save(11, 1, null);
        // The test rewrites this data file, and the finally block writes the original text back
        // even when an assertion fails.
        Path data = Paths.get("stubs/server/data.json");
        String original = new String(Files.readAllBytes(data), StandardCharsets.UTF_8);
        String changed = "2015-01-01T09:00:00Z";
        try {
            // String.replace changes every occurrence of that exact lastmod, making the server's
            // date later than the saved one.
            Files.write(data, original.replace("\"lastmod\": \"2014-02-10T09:00:00Z\"", "\"lastmod\": \"" + changed + "\"")
                    .getBytes(StandardCharsets.UTF_8));
            SavedLessonsFragment f = openSavedTab();
            Host.waitUntil("update mark", () -> cells(f, null).size() == 1
                    && cells(f, null).get(0).findViewById(R.id.update).getVisibility() == View.VISIBLE);
            List<String> titles = new ArrayList<>();
            View cell = cells(f, titles).get(0);
            assertEquals("[Математика, 5 класс]", titles.toString());
            assertEquals("Натуральные числа и шкалы", ((TextView) cell.findViewById(R.id.title)).getText().toString());
            // A lesson that needs an update shows its update mark and hides its description.
            assertEquals(View.GONE, cell.findViewById(R.id.description).getVisibility());

            File file = new File(row(SavedLessonInfo.class, 1).getLocalPath());
            // "open" plays the saved file; "update" downloads the lesson again.
            assertEquals(file.getPath(), openedVideo(cell, R.id.neutral, f));
            // Deleting the saved file first proves the update writes it again; its length is then
            // compared with the recorded size.
            assertTrue(file.delete());
            cell.performClick();
            answerDialog(f, f.getString(R.string.dialog_msg_update_question), R.id.positive);
            // Confirming the update starts exactly one service, which runStartedServices runs and
            // counts.
            assertEquals(1, Host.runStartedServices());
            // The wait ends only when all three hold: the new date is stored, the status is
            // FINISHED and the mark is hidden.
            Host.waitUntil("updated", () -> changed.equals(row(SavedLessonInfo.class, 1).getLastModified())
                    && row(SavedLessonInfo.class, 1).getDownloadStatus() == LessonInfo.DownloadStatus.FINISHED
                    && cells(f, null).get(0).findViewById(R.id.update).getVisibility() == View.GONE);
            assertFalse(row(SavedLessonInfo.class, 1).updateNeeded());
            assertEquals(row(SavedLessonInfo.class, 1).getFileSize(), file.length());
            // After the update no question is asked, so the button argument is 0 and the tap opens
            // the file directly.
            assertEquals(file.getPath(), openedVideo(cells(f, null).get(0), 0, f));
        } finally {
            Files.write(data, original.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void deleteRemovesFilesRowsAndEmptiedSchedule() {
        save(11, 1, null);
        save(11, 2, null);
        File first = new File(row(SavedLessonInfo.class, 1).getLocalPath());
        File second = new File(row(SavedLessonInfo.class, 2).getLocalPath());
        SavedLessonsFragment f = openSavedTab();
        Host.waitUntil("two lessons", () -> cells(f, null).size() == 2);

        List<View> cells = cells(f, null);
        // The long click starts selection mode, and the clicks then pick cells. The title checked
        // below confirms two lessons end up selected.
        cells.get(0).performLongClick();
        cells.get(0).performClick();
        cells.get(1).performClick();
        View decor = f.getActivity().getWindow().getDecorView();
        assertTrue(withText(decor, "Выбрано 2 урока") != null);
        // The selection bar lives in the window's decor, not in the fragment's view, so its delete
        // action is searched there by its text.
        withText(decor, f.getString(R.string.dialog_delete)).performClick();
        answerDialog(f, f.getString(R.string.dialog_msg_delete_question), R.id.positive);

        assertFalse(first.exists() || second.exists());
        assertEquals(0, count(SavedLessonInfo.class));
        // Deleting the only lessons of schedule 11 also removes that schedule's row.
        assertEquals(0, count(SavedSchedule.class));
        Host.waitUntil("placeholder", () -> f.getView().findViewById(R.id.placeholder_no_data).getVisibility() == View.VISIBLE);
    }
}
