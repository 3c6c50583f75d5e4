/*
 * Sets up a screen that shows the sections layout with an up button in the action bar. Its title
 * comes from the TITLE_TAG extra and is parsed as HTML, so markup in the title is rendered. It
 * also inflates the main menu.
 */
package com.ixbetro.interneturok.core.ui;

import android.os.Bundle;
import android.text.Html;

import com.actionbarsherlock.view.Menu;
import com.ixbetro.interneturok.core.Consts;
import com.ixbetro.interneturok.core.R;

public class SectionsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_sections);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(Html.fromHtml(getIntent().getStringExtra(Consts.Extra.TITLE_TAG)));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

}
