package com.ixbetro.interneturok.core.ui;

import static org.junit.Assert.assertEquals;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.ixbetro.interneturok.core.R;
import com.ixbetro.interneturok.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
public class SearchFragmentTest {

    static EditText searchField(SearchActivity activity) {
        Host.waitUntil("search field", () -> activity.getWindow().getDecorView().findFocus() instanceof EditText);
        return (EditText) activity.getWindow().getDecorView().findFocus();
    }

    private static String toastFor(EditText edit, String query) {
        ShadowToast.reset();
        edit.setText(query);
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void refusesShortAndFilteredQueries() {
        EditText edit = searchField(Host.launch(SearchActivity.class, null));
        String shortText = RuntimeEnvironment.getApplication().getString(R.string.dialog_error_search);
        String badText = RuntimeEnvironment.getApplication().getString(R.string.search_request_error);
        assertEquals(shortText, toastFor(edit, "ab"));
        assertEquals(shortText, toastFor(edit, " ab  "));
        assertEquals(badText, toastFor(edit, "?!?"));
        assertEquals(badText, toastFor(edit, "/урок"));
    }
}
