/*
 * Hosts the help screen: HelpFragment calls openSection with a chosen section. On phones that
 * opens a separate activity given only the section position; on tablets a HelpViewFragment for the
 * section's file replaces the view_root container in place and the action bar title becomes the
 * section name.
 */
package com.ixbetro.interneturok.core.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.ixbetro.interneturok.core.Consts;
import com.ixbetro.interneturok.core.R;
import com.ixbetro.interneturok.core.ui.phone.PhoneHelpViewActivity;

public class HelpActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_help);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.menu_help));

        setPlaceholder(R.id.view_root, R.layout.fmt_placeholder_sections, R.string.placeholder_help);
    }

    public void openSection(String url, String title, int position) {
        if (!isTablet()) {
            // The phone activity gets the list position under HELP_SECTION_TAG, not the url or
            // title, so it must resolve the section by index from the same arrays.
            Intent help = new Intent(this, PhoneHelpViewActivity.class);
            help.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            help.putExtra(Consts.Extra.HELP_SECTION_TAG, position);
            startActivity(help);

        } else {
            HelpViewFragment helpView = HelpViewFragment.newInstance(url);
            FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
            // Replacing rather than adding keeps at most one section fragment in view_root.
            trans.replace(R.id.view_root, helpView);
            trans.commit();
            setTitle(title);
        }
    }
}
