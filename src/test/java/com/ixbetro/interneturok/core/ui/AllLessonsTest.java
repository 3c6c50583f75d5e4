/*
 * Tests the All tab of MainActivity against the stub API server in two screen layouts. In
 * landscape the subject list and the sections pane sit side by side inside AllLessonsFragment, and
 * lessons carry a new badge taken from the NewLesson rows that the Featured tab stores. In
 * portrait, choosing a schedule starts SectionsActivity instead. The static helpers wait for an
 * ExpandableListView to get its adapter and lay out enough children, click flat positions, and
 * read lesson cells out of container rows. These helpers are package-visible.
 */
package com.ixbetro.interneturok.core.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ExpandableListView;

import com.ixbetro.interneturok.core.R;
import com.ixbetro.interneturok.core.sqlite.NewLesson;
import com.jaltatra.dk.sqlite.SQLiteUtils;
import com.ixbetro.interneturok.host.Host;
import com.ixbetro.interneturok.server.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class AllLessonsTest {

    @Before
    public void setUp() {
        ApiServer.ensureStarted();
    }

    @After
    public void endTest() {
        Host.endTest();
    }

    /** Waits for the list to show `groups` groups and returns the row at flat position `pos`. */
    static View row(ExpandableListView list, int groups, int pos) {
        // The adapter must exist and report the expected number of groups before any row is looked
        // for.
        Host.waitUntil("list", () -> list.getExpandableListAdapter() != null
                && list.getExpandableListAdapter().getGroupCount() == groups);
        Host.waitUntil("row " + pos, () -> {
            // Each poll measures and lays out the list at a fixed 1000 by 2000 pixels so children
            // are created. The poll ends once more than pos children exist.
            list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1000, 2000);
            return list.getChildCount() > pos;
        });
        return list.getChildAt(pos);
    }

    static View click(ExpandableListView list, int groups, int pos) {
        View row = row(list, groups, pos);
        // The item id is taken from the list for the same flat position.
        list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
        return row;
    }

    static LessonFragment.LessonListItem lesson(ExpandableListView sections, int pos, int cell) {
        // A section row is a ContainerItem that holds several lesson cells. cell picks one of
        // them: 0 and 1 are the two lessons side by side in landscape.
        return (LessonFragment.LessonListItem) ((ContainerItem) sections.getChildAt(pos)).get(cell);
    }

    private static AllLessonsFragment allTab(MainActivity main) {
        // Selecting the navigation item adds the fragment. It is then found by its class name used
        // as the tag, once the transaction has run.
        main.getSupportActionBar().setSelectedNavigationItem(MainActivity.TabTags.ALL.getIndex());
        Host.waitUntil("All tab", () -> main.getSupportFragmentManager()
                .findFragmentByTag(AllLessonsFragment.class.getName()) != null);
        return (AllLessonsFragment) main.getSupportFragmentManager()
                .findFragmentByTag(AllLessonsFragment.class.getName());
    }

    private static ExpandableListView list(Fragment f) {
        return (ExpandableListView) f.getView().findViewById(android.R.id.list);
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void scheduleOpensBesideTheListWithFlagsAndLessonOpens() {
        MainActivity main = Host.launch(MainActivity.class, null);
        // The Featured tab, shown first, stores the new lessons that the flags come from.
        Host.waitUntil("new lessons", () -> count(main, NewLesson.class) == 3);
        AllLessonsFragment all = allTab(main);
        Fragment subjects = all.getChildFragmentManager().findFragmentById(R.id.fmt_schedule);
        // The subject list shows 2 groups. Clicking group row 0 opens it, so its children follow
        // as rows 1 and 2, and the left drawable of the clicked row is now visible.
        View subject = click(list(subjects), 2, 0);
        assertEquals(View.VISIBLE, subject.findViewById(R.id.drawable_left).getVisibility());
        click(list(subjects), 2, 2);  // "6 класс"
        // In landscape the schedule fills the fmt_section pane inside the same fragment rather
        // than starting an activity.
        Host.waitUntil("sections pane", () -> all.getChildFragmentManager()
                .findFragmentById(R.id.fmt_section) instanceof SchedulesFragment);
        ExpandableListView pane = list(all.getChildFragmentManager().findFragmentById(R.id.fmt_section));
        row(pane, 1, 1);  // the first group opens by itself; row 1 holds lessons 4 and 5 side by side
        // The first cell has no new badge and the second has one, as the stored NewLesson rows
        // decide.
        assertEquals("Сравнение десятичных дробей", lesson(pane, 1, 0).getTitle());
        assertEquals(View.GONE, lesson(pane, 1, 0).findViewById(R.id.badge_new).getVisibility());
        assertEquals(View.VISIBLE, lesson(pane, 1, 1).findViewById(R.id.badge_new).getVisibility());
        lesson(pane, 1, 0).performClick();

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LessonActivity.class.getName(), started.getComponent().getClassName());
        // The lesson id reaches LessonActivity as the lessonIdTag extra, 4 for the first cell of
        // row 1.
        assertEquals(4, started.getIntExtra("lessonIdTag", 0));
    }

    @Test
    @Config(qualifiers = "sw800dp-w800dp-h1280dp-port")
    public void failedLoadRetriesAndScheduleOpensSectionsActivityInPortrait() {
        // With the server stopped, the first load fails and the no-connection placeholder appears.
        ApiServer.stop();
        AllLessonsFragment all = allTab(Host.launch(MainActivity.class, null));
        View noConnection = all.getView().findViewById(R.id.placeholder_no_connection);
        Host.waitUntil("no connection", () -> noConnection.getVisibility() == View.VISIBLE);
        ApiServer.ensureStarted();
        // The server is running again before the tap, so the retry hides the placeholder straight
        // away.
        noConnection.performClick();
        assertEquals(View.GONE, noConnection.getVisibility());

        Fragment subjects = all.getChildFragmentManager().findFragmentById(R.id.fmt_schedule);
        // Clicking group row 1 opens the second subject, so row 2 is its first schedule.
        click(list(subjects), 2, 1);
        click(list(subjects), 2, 2);  // "5 класс"
        // In portrait the schedule starts SectionsActivity, titled with the subject and the
        // schedule.
        SectionsActivity sections = (SectionsActivity) Host.launchNextStarted();
        assertEquals("Русский язык, 5 класс", sections.getTitle().toString());
        ExpandableListView list = list(sections.getSupportFragmentManager().findFragmentById(R.id.fmt_section));
        row(list, 2, 2);  // one lesson a row in portrait
        lesson(list, 2, 0).performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // With one lesson a row, the first cell of flat row 2 is lesson 7.
        assertEquals(7, started.getIntExtra("lessonIdTag", 0));
    }

    static int count(Context context, Class<?> table) {
        // The cursor is closed in finally, even if getCount throws.
        Cursor c = context.getContentResolver().query(SQLiteUtils.getBaseUri(table), null, null, null, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }
}
