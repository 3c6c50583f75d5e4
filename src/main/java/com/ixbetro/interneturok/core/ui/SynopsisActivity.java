/*
 * Hosts the synopsis screen. It sets the ac_synopsis layout, enables the action bar's up button,
 * uses the intent's title extra parsed as HTML as the screen title, and inflates the synopsis
 * options menu.
 */
package com.ixbetro.interneturok.core.ui;

import android.os.Bundle;
import android.text.Html;

import com.actionbarsherlock.view.Menu;
import com.ixbetro.interneturok.core.Consts;
import com.ixbetro.interneturok.core.R;

public class SynopsisActivity extends BaseActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_synopsis);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(Html.fromHtml(getIntent().getStringExtra(Consts.Extra.TITLE_TAG)));
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getSupportMenuInflater().inflate(R.menu.synopsis, menu);
        return true;
    }

}
