/*
 * Common base for the app's activities: it locks phones to portrait, opens and closes an analytics
 * session around each foreground period, and handles the shared options menu items. The layout
 * helpers read a boolean resource, so the value set for the current configuration decides whether
 * the tablet path and a two-column grid apply.
 */
package com.ixbetro.interneturok.core.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.ixbetro.interneturok.core.Consts;
import com.ixbetro.interneturok.core.R;
import com.flurry.android.FlurryAgent;

public class BaseActivity extends SherlockFragmentActivity {
    /**
     * Checks, if it's a tablet layout
     */
    public boolean isTablet() {
        return getResources().getBoolean(R.bool.is_tablet);
    }

    /**
     * Gets the number of columns in a grid for list item
     *
     * @return 2 on tablets in landscape, 1 otherwise
     */
    public int getGridColumnNumber() {
        return (!isTablet() || getResources().getConfiguration().orientation
                != Configuration.ORIENTATION_LANDSCAPE) ? 1 : 2;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only phones are pinned to portrait; tablets keep free rotation, which
        // getGridColumnNumber needs in order to ever return 2.
        if (!isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logging is switched on at verbose level again before every session start, each time the
        // activity resumes.
        FlurryAgent.setLogEnabled(true);
        FlurryAgent.setLogEvents(true);
        FlurryAgent.setLogLevel(Log.VERBOSE);
        // Started in onResume and ended in onPause so each session matches the activity's
        // foreground time; the two calls must stay paired.
        FlurryAgent.onStartSession(this, getString(R.string.flurry_key));
    }

    @Override
    protected void onPause() {
        FlurryAgent.onEndSession(this);
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up just finishes this activity, returning to whatever lies beneath it in the back stack
        // rather than to a fixed parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else if (item.getItemId() == R.id.about_app) {
            Intent intent = new Intent(this, AboutActivity.class);
            // AboutActivity picks its page from this title id, so the extra must be one of these
            // two menu strings.
            intent.putExtra(Consts.Extra.TITLE_TAG, R.string.menu_about_app);
            startActivity(intent);
            return true;
        } else if (item.getItemId() == R.id.about_project) {
            Intent intent = new Intent(this, AboutActivity.class);
            intent.putExtra(Consts.Extra.TITLE_TAG, R.string.menu_about_project);
            startActivity(intent);
            return true;
        } else if (item.getItemId() == R.id.feedback) {
            // A mailto URI with ACTION_SENDTO limits the chooser to apps that handle email
            // addresses.
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getResources().getString(R.string.feedback_mail)));
            intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.feedback_subject));
            startActivity(Intent.createChooser(intent, null));
            return super.onOptionsItemSelected(item);
        } else if (item.getItemId() == R.id.search) {
            Intent i = new Intent(this, SearchActivity.class);
            startActivity(i);
            return true;
        } else if (item.getItemId() == R.id.help) {
            Intent i = new Intent(this, HelpActivity.class);
            startActivity(i);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Replaces whatever fragment currently occupies frameId with a placeholder built from the layout
     * and text ids.
     */
    public void setPlaceholder(int frameId, int layoutId, int textId) {
        // No back stack entry is added, so Back does not bring the replaced fragment back.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(frameId,
                        PlaceholderFragment.newInstance(layoutId, textId))
                .commit();
    }
}
