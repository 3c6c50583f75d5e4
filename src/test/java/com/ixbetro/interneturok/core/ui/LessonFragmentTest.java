/*
 * Drives the lesson screen on a tablet configuration against the local API server. Each test first
 * lists a section through SectionsLoader, then launches LessonActivity for one lesson id. It waits
 * until the lesson list inside that screen has finished loading. The tests then check the lesson's
 * texts, questions, video URL, player controls and fullscreen toggle. They also check the synopsis
 * screen with its JavaScript bridge, back and forward at the ends of a section, and the download
 * menu that starts DownloadService.
 */
package com.ixbetro.interneturok.core.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.ixbetro.interneturok.core.R;
import com.ixbetro.interneturok.core.api.loader.SectionsLoader;
import com.ixbetro.interneturok.core.service.DownloadService;
import com.ixbetro.interneturok.core.sqlite.Lesson;
import com.ixbetro.interneturok.host.Host;
import com.ixbetro.interneturok.server.ApiServer;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
public class LessonFragmentTest {

    @After
    public void endTest() {
        Host.endTest();
    }

    /** Lists a section of schedule 11 as the sections list does, then taps lesson id. */
    private LessonActivity openLesson(int sectionId, int id) {
        // The server must be running before SectionsLoader queries it.
        ApiServer.ensureStarted();
        Context app = RuntimeEnvironment.getApplication();
        // A one-element array lets the listener lambda hand back the cursor, because a lambda can
        // only capture effectively final locals.
        final Cursor[] listed = new Cursor[1];
        SectionsLoader loader = new SectionsLoader(app, 11, sectionId);
        loader.registerListener(0, (l, data) -> listed[0] = data);
        loader.startLoading();
        // Waits until the loader delivers a cursor. Its rows are never read here, and it is closed
        // right after delivery.
        Host.waitUntil("section listed", () -> listed[0] != null);
        listed[0].close();
        // lessonIdTag picks the lesson, and classNameTag names the row class, here Lesson, that
        // the screen reads it as.
        LessonActivity a = Host.launch(LessonActivity.class, new Intent(app, LessonActivity.class)
                .putExtra("lessonIdTag", id).putExtra("classNameTag", Lesson.class.getName()));
        // the screen starts its loaders 250 ms after it is created
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        // The null check comes first because list_loader exists only once the layout holding it is
        // inflated. GONE then means the section's lessons have been shown.
        Host.waitUntil("lessons of the section", () -> a.findViewById(R.id.list_loader) != null
                && a.findViewById(R.id.list_loader).getVisibility() == View.GONE);
        return a;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void lessonScreenShowsTheLessonAndPlaysIt() {
        LessonActivity a = openLesson(101, 1);
        ViewGroup questions = (ViewGroup) a.findViewById(R.id.questions_list);
        VideoView video = (VideoView) a.findViewById(R.id.videoPlayer);
        ShadowVideoView player = shadowOf(video);
        // Two question rows and a set video URI mean both the questions and the lesson info have
        // arrived. Checking any text before this point could race the loaders.
        Host.waitUntil("questions and video", () -> questions.getChildCount() == 2 && player.getVideoURIString() != null);

        assertEquals("Натуральные числа и шкалы", text(a, R.id.title));
        assertEquals("Математика / 5 класс / Натуральные числа", text(a, R.id.breadcrumbs));
        assertTrue(text(a, R.id.tv_description).startsWith("Как записывают натуральные числа"));
        // The video URL points at the local server on port 8765, built from lesson id 1.
        assertEquals("http://127.0.0.1:8765/api/v1/lessons/1/video.mp4", player.getVideoURIString());
        // the first question with its answer
        a.findViewById(R.id.tab_questions).performClick();
        View first = questions.getChildAt(0);
        assertEquals(View.VISIBLE, first.getVisibility());
        assertEquals("Ноль натуральное число?", ((TextView) first.findViewById(R.id.text)).getText().toString());
        ViewGroup answers = (ViewGroup) first.findViewById(R.id.container);
        assertEquals("Учитель", ((TextView) answers.getChildAt(0).findViewById(R.id.author)).getText().toString());
        // the current lesson is marked in the section's list
        ListView list = (ListView) a.findViewById(R.id.lessons_list);
        View current = list.getAdapter().getView(0, null, list);
        // Row 0 is lesson 1, the one open, so it gets the selected background. Row 1 uses the
        // odd-row drawable. getCreatedFromResId reports which drawable resource built each
        // background.
        assertEquals(R.drawable.list_child_selected, shadowOf(current.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.list_child_odd, shadowOf(list.getAdapter().getView(1, null, list).getBackground()).getCreatedFromResId());

        a.findViewById(R.id.playImage).performClick();
        // ShadowVideoView records the last player state. Play gives START, pause gives PAUSE, and
        // restart gives START again.
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        a.findViewById(R.id.pause).performClick();
        assertEquals(ShadowVideoView.PAUSE, player.getCurrentVideoState());
        a.findViewById(R.id.restart).performClick();
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());

        a.findViewById(R.id.fullscreen).performClick();
        // In fullscreen the action bar is hidden, the lessons frame is gone and the root loses its
        // top margin, so the video takes the whole screen.
        assertFalse(a.getSupportActionBar().isShowing());
        assertEquals(View.GONE, a.findViewById(R.id.lessons_frame).getVisibility());
        assertEquals(0, ((ViewGroup.MarginLayoutParams) a.findViewById(R.id.root).getLayoutParams()).topMargin);
        a.findViewById(R.id.fullscreen).performClick();
        // The second click leaves fullscreen. Idling one second runs whatever the screen posted
        // before the action bar and lesson layout are checked.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(a.getSupportActionBar().isShowing());
        assertEquals(View.VISIBLE, a.findViewById(R.id.lessonLayout).getVisibility());
    }

    @Test
    public void synopsisShowsTheLessonsTextAndOpensAnImage() throws InterruptedException {
        LessonActivity lesson = openLesson(101, 1);
        // A set video URI shows the lesson info has loaded before the summary tab is tapped.
        Host.waitUntil("lesson info", () -> shadowOf((VideoView) lesson.findViewById(R.id.videoPlayer)).getVideoURIString() != null);
        lesson.findViewById(R.id.tab_summary).performClick();
        Activity synopsis = Host.launchNextStarted();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(synopsis instanceof SynopsisActivity);
        ShadowWebView page = shadowOf((WebView) synopsis.findViewById(R.id.content));
        // The synopsis HTML arrives through loadDataWithBaseURL after its own load, so the test
        // waits for it instead of reading right away.
        Host.waitUntil("synopsis", () -> page.getLastLoadDataWithBaseURL() != null);
        assertTrue(page.getLastLoadDataWithBaseURL().data.contains("<p>Числа 1, 2, 3, ... называют натуральными.</p>"));
        assertEquals("Математика / 5 класс / Натуральные числа", text(synopsis, R.id.breadcrumbs));

        String image = "http://127.0.0.1:8765/api/v1/lessons/1/preview/big.png";
        ((SynopsisFragment.JavaScriptInterface) page.getJavascriptInterface("InternetUrok")).openIntent(image);
        Activity view = Host.launchNextStarted();
        ShadowWebView imagePage = shadowOf((WebView) view.findViewById(R.id.view));
        // The image screen first loads the local webview.html page, and only later is told which
        // image to show.
        assertEquals("file:///android_asset/webview.html", imagePage.getLastLoadedUrl());
        // the page calls the bridge on a thread of its own; the WebView is used on the UI thread
        Thread bridge = new Thread(((WebViewActivity.JavaScriptInterface) imagePage.getJavascriptInterface("InternetUrok"))::loadImage);
        bridge.start();
        bridge.join();
        // Right after the bridge thread returns, the WebView still shows webview.html. loadImage
        // therefore does not load anything from that thread; the JavaScript call runs only once
        // the main looper idles.
        assertEquals("file:///android_asset/webview.html", imagePage.getLastLoadedUrl());
        shadowOf(getMainLooper()).idle();
        // the path is passed as a JS string literal (with "/" escaped)
        assertEquals("javascript:loadImage(\"" + image + "\");", imagePage.getLastLoadedUrl().replace("\\/", "/"));
    }

    @Test
    public void backAndForwardStopAtTheEndsOfTheSection() {
        // lesson 3 is alone in section 102 and has no questions
        LessonActivity only = openLesson(102, 3);
        // With one lesson in the section, back and forward find no neighbour. The screen stays
        // open and no activity is started.
        only.findViewById(R.id.back).performClick();
        only.findViewById(R.id.forward).performClick();
        assertFalse(only.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Lesson 3 has no questions, so the no_questions view must appear once loading ends.
        Host.waitUntil("no questions", () -> only.findViewById(R.id.no_questions).getVisibility() == View.VISIBLE);

        LessonActivity first = openLesson(101, 1);
        // On the first lesson, back has nothing earlier and starts nothing. Forward finishes this
        // screen and starts lesson 2.
        first.findViewById(R.id.back).performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        first.findViewById(R.id.forward).performClick();
        assertTrue(first.isFinishing());
        assertEquals(2, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getIntExtra("lessonIdTag", 0));
    }

    @Test
    public void saveFromTheMenuAsksThenStartsTheDownload() {
        LessonActivity a = openLesson(101, 1);
        // The download needs the lesson's video URL, so the lesson info must have loaded before
        // the menu is used.
        Host.waitUntil("lesson info", () -> shadowOf((VideoView) a.findViewById(R.id.videoPlayer)).getVideoURIString() != null);
        // clickMenuItem returns true only if the activity handled the item.
        assertTrue(shadowOf(a).clickMenuItem(R.id.download));
        shadowOf(getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("downloadDialog");
        // The positive button of the dialog tagged downloadDialog confirms the download.
        dialog.getDialog().findViewById(R.id.positive).performClick();

        // getNextStartedService only returns the recorded intent. The service itself is not run in
        // this test.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8765/api/v1/lessons/1/video.mp4", service.getStringExtra("lessonUrl"));
        // the lesson it carries (with an odd hash code) claims no file descriptors
        assertFalse(service.hasFileDescriptors());
        // leaving the screen before the list's delayed reload runs
        Host.endTest();
        // Running half a second of pending work after the screen is ended lets the list's delayed
        // reload fire inside this test instead of leaking into the next one.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
