/*
 * Checks the help screen in two screen configurations. On a wide landscape tablet, the section
 * list and the page share one activity: tapping each row loads that section's asset page into the
 * WebView and sets the activity title. On a phone-sized screen, a tap instead starts a
 * PhoneHelpViewActivity that shows the same page. Section names and page URLs come from two
 * resource string arrays that are paired by index.
 */
package com.ixbetro.interneturok.core.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixbetro.interneturok.core.R;
import com.ixbetro.interneturok.core.ui.phone.PhoneHelpViewActivity;
import com.ixbetro.interneturok.host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    private static final String ASSETS = "file:///android_asset/";

    @After
    public void endTest() {
        Host.endTest();
    }

    /** Taps a section the way the list would report it. */
    private static void tap(HelpActivity activity, int position) {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // performItemClick needs a row view, so one is built from the adapter. Position and id are
        // both passed as the position, so the list's listener sees the same values a real tap
        // would give.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // Runs the work the click posted on the main looper, such as the page load or the started
        // activity, before the caller inspects the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String loadedUrl(Activity activity) {
        // The shadow records the last URL given to loadUrl, so the loaded page can be compared
        // with the entry in the files array.
        return shadowOf((WebView) activity.findViewById(R.id.web_content)).getLastLoadedUrl();
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void tabletListsSectionsAndOpensEachBesideTheList() throws Exception {
        HelpActivity activity = Host.launch(HelpActivity.class, null);
        String[] sections = activity.getResources().getStringArray(R.array.help_sections);
        String[] files = activity.getResources().getStringArray(R.array.help_sections_files);
        // Names and files are paired by index, so both arrays must be the same length, or the loop
        // below would go out of bounds.
        assertEquals(sections.length, files.length);
        // Before any tap, the detail area under view_root shows the help placeholder text.
        TextView placeholder = (TextView) activity.findViewById(R.id.view_root).findViewById(R.id.placeholder_text);
        assertEquals(activity.getString(R.string.placeholder_help), placeholder.getText().toString());

        ListView list = (ListView) activity.findViewById(android.R.id.list);
        assertEquals(sections.length, list.getAdapter().getCount());
        for (int i = 0; i < sections.length; i++) {
            TextView title = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.title);
            assertEquals(sections[i], title.getText().toString());
            tap(activity, i);
            assertEquals(files[i], loadedUrl(activity));
            assertEquals(sections[i], activity.getTitle().toString());
            // The WebView is looked up inside view_root, which proves the page opens beside the
            // list and not in another screen.
            assertTrue(activity.findViewById(R.id.view_root).findViewById(R.id.web_content) != null);
            // the page ships with the app
            try (InputStream page = activity.getAssets().open(files[i].substring(ASSETS.length()))) {
                // Reads the whole asset as UTF-8 and expects the section's own title inside it, so
                // the name array and the page contents must agree.
                assertTrue(new String(page.readAllBytes(), "UTF-8").contains(sections[i]));
            }
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void phoneOpensSectionInItsOwnScreen() {
        HelpActivity activity = Host.launch(HelpActivity.class, null);
        // Index 2 needs at least three sections in help_sections.
        tap(activity, 2);

        // On the phone layout the tap only starts another activity, so the test takes the next
        // started one and checks it instead of this screen.
        Activity view = Host.launchNextStarted();
        assertTrue(view instanceof PhoneHelpViewActivity);
        assertEquals(activity.getResources().getStringArray(R.array.help_sections)[2], view.getTitle().toString());
        assertEquals(activity.getResources().getStringArray(R.array.help_sections_files)[2], loadedUrl(view));
    }
}
