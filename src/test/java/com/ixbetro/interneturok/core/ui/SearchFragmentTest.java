/*
 * Tests the search screen on a tablet configuration. Refused queries show a toast. A search made
 * while the server is down shows a no-connection placeholder, and clicking it retries. Results are
 * grouped by schedule in an ExpandableListView, and the query and its results survive recreating
 * the activity. Rows of the results are read with helpers from AllLessonsTest.
 */
package com.ixbetro.interneturok.core.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.ixbetro.interneturok.core.R;
import com.ixbetro.interneturok.host.Host;
import com.ixbetro.interneturok.server.ApiServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
public class SearchFragmentTest {

    @After
    public void endTest() {
        Host.endTest();
    }

    /**
     * The search field is found as the focused view in the window, so this waits until an EditText
     * holds focus.
     */
    static EditText searchField(SearchActivity activity) {
        Host.waitUntil("search field", () -> activity.getWindow().getDecorView().findFocus() instanceof EditText);
        return (EditText) activity.getWindow().getDecorView().findFocus();
    }

    private static String toastFor(EditText edit, String query) {
        // Clearing earlier toasts means a null result shows that this search raised none.
        ShadowToast.reset();
        edit.setText(query);
        // Sends the search IME action, as the keyboard's search key would.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void refusesShortAndFilteredQueries() {
        EditText edit = searchField(Host.launch(SearchActivity.class, null));
        String shortText = RuntimeEnvironment.getApplication().getString(R.string.dialog_error_search);
        String badText = RuntimeEnvironment.getApplication().getString(R.string.search_request_error);
        assertEquals(shortText, toastFor(edit, "ab"));
        // Spaces around the text do not count: " ab  " is refused as too short, just like "ab".
        assertEquals(shortText, toastFor(edit, " ab  "));
        // Text of only punctuation, or text starting with "/", gets the request-error message
        // instead of the length message.
        assertEquals(badText, toastFor(edit, "?!?"));
        assertEquals(badText, toastFor(edit, "/урок"));
    }

    @Test
    public void findsLessonsGroupedByScheduleAfterRetryAndNoDataForUnknownWord() {
        // With the server stopped, a valid query raises no toast and ends on the no-connection
        // placeholder.
        ApiServer.stop();
        SearchActivity activity = Host.launch(SearchActivity.class, null);
        EditText edit = searchField(activity);
        View noConnection = activity.findViewById(R.id.placeholder_no_connection);
        assertNull(toastFor(edit, "дроб"));
        Host.waitUntil("no connection", () -> noConnection.getVisibility() == View.VISIBLE);
        ApiServer.ensureStarted();
        // The server is restarted before the placeholder is clicked, so the retry succeeds and
        // shows results.
        noConnection.performClick();

        ExpandableListView list = (ExpandableListView) activity.findViewById(android.R.id.list);
        Host.waitUntil("results", () -> list.getVisibility() == View.VISIBLE);
        TextView group = (TextView) AllLessonsTest.row(list, 2, 2).findViewById(R.id.title);
        // A group row carries the schedule's subject and grade as its title.
        assertEquals("Математика, 6 класс", group.getText().toString());
        LessonFragment.LessonListItem lesson = AllLessonsTest.lesson(list, 3, 0);
        assertEquals("Сравнение десятичных дробей", lesson.getTitle());
        lesson.performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Tapping a result starts the lesson screen with that lesson's id, here 4.
        assertEquals(4, started.getIntExtra("lessonIdTag", 0));

        toastFor(edit, "химия");
        // An unknown word ends in the no-data placeholder and hides the results list.
        Host.waitUntil("no data", () -> activity.findViewById(R.id.placeholder_no_data).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void turningTheScreenKeepsTheQueryAndItsResults() {
        ApiServer.ensureStarted();
        // An ActivityController is used here because recreate needs one; visible() attaches the
        // window so focus can be found.
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class).setup().visible();
        EditText edit = searchField(controller.get());
        toastFor(edit, "дроб");
        // Reads a result row before turning, so the results are present when the activity is
        // recreated.
        AllLessonsTest.row((ExpandableListView) controller.get().findViewById(android.R.id.list), 2, 2);

        // recreate destroys and rebuilds the activity as a screen turn would; the new instance
        // must restore the query and the list.
        SearchActivity turned = controller.recreate().get();
        ExpandableListView list = (ExpandableListView) turned.findViewById(android.R.id.list);
        assertEquals("дроб", searchField(turned).getText().toString());
        assertEquals("Математика, 6 класс", ((TextView) AllLessonsTest.row(list, 2, 2).findViewById(R.id.title)).getText().toString());
        // The controller drives this activity itself, so it is closed here through the full
        // lifecycle.
        controller.pause().stop().destroy();
    }
}
