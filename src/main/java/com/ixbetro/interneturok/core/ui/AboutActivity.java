/*
 * Shows one of two bundled HTML pages in a WebView, chosen by the title resource id passed in the
 * intent, which also becomes the screen title.
 */
package com.ixbetro.interneturok.core.ui;

import android.os.Bundle;
import android.webkit.WebView;

import com.ixbetro.interneturok.core.Consts;
import com.ixbetro.interneturok.core.R;

public class AboutActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_about);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        int titleResId = getIntent().getIntExtra(Consts.Extra.TITLE_TAG, 0);
        setTitle(titleResId);

        WebView contentView = (WebView) findViewById(R.id.web_content);
        contentView.setVerticalScrollBarEnabled(false);
        // Any id other than the about-app title, including the 0 default for a missing extra,
        // falls to the project page.
        if (titleResId == R.string.menu_about_app) {
            contentView.loadUrl("file:///android_asset/about_app.html");
        } else {
            contentView.loadUrl("file:///android_asset/about_project.html");
        }
    }
}
