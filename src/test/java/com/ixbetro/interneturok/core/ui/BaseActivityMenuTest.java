/*
 * Launches HelpActivity and passes its options-menu handler synthetic menu items, to check what
 * BaseActivity starts for each one. Each about item must open AboutActivity, titled with the
 * item's string and loading the matching asset page, whose text must also hold that title. The
 * feedback item must start a chooser that wraps a mailto send with the configured address and
 * subject.
 */
package com.ixbetro.interneturok.core.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.ixbetro.interneturok.core.R;
import com.ixbetro.interneturok.host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;

/**
 * The shared options menu: about pages and feedback.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityMenuTest {

    @After
    public void endTest() {
        Host.endTest();
    }

    private static void select(BaseActivity activity, int itemId) {
        // onOptionsItemSelected must return true for the id. The item is built directly with only
        // its id and a null title, so no menu is inflated.
        assertTrue(activity.onOptionsItemSelected(new ActionMenuItem(activity, 0, itemId, 0, 0, null)));
    }

    @Test
    public void aboutItemsShowTheirPagesTitledByTheItem() throws Exception {
        BaseActivity activity = Host.launch(HelpActivity.class, null);
        // Each pair holds a menu item id and the string resource that must become the title. pages
        // holds the asset for the same index.
        int[][] cases = {{R.id.about_app, R.string.menu_about_app}, {R.id.about_project, R.string.menu_about_project}};
        String[] pages = {"about_app.html", "about_project.html"};
        for (int i = 0; i < cases.length; i++) {
            select(activity, cases[i][0]);
            Activity about = Host.launchNextStarted();
            assertTrue(about instanceof AboutActivity);
            String title = activity.getString(cases[i][1]);
            assertEquals(title, about.getTitle().toString());
            WebView content = (WebView) about.findViewById(R.id.web_content);
            // The WebView must load the page from the app's assets through a file URL.
            assertEquals("file:///android_asset/" + pages[i], shadowOf(content).getLastLoadedUrl());
            try (InputStream page = about.getAssets().open(pages[i])) {
                // The page text must contain the same title, which ties the asset and the string
                // resource together.
                assertTrue(new String(page.readAllBytes(), "UTF-8").contains(title));
            }
        }
    }

    @Test
    public void feedbackOffersMailChooserWithAddressAndSubject() {
        BaseActivity activity = Host.launch(HelpActivity.class, null);
        // The return value is not checked here; the started intent is.
        activity.onOptionsItemSelected(new ActionMenuItem(activity, 0, R.id.feedback, 0, 0, null));

        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real mail intent as its EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The address travels in the mailto data URI, not in an extra.
        assertEquals("mailto:" + activity.getString(R.string.feedback_mail), mail.getDataString());
        assertEquals(activity.getString(R.string.feedback_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
