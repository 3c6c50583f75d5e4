/*
 * Shows one help section on a phone: an index from the launching intent picks both the screen
 * title and the help file, which is shown in a fragment.
 */
package com.ixbetro.interneturok.core.ui.phone;

import android.os.Bundle;

import com.ixbetro.interneturok.core.Consts;
import com.ixbetro.interneturok.core.R;
import com.ixbetro.interneturok.core.ui.BaseActivity;
import com.ixbetro.interneturok.core.ui.HelpViewFragment;

public class PhoneHelpViewActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_phone_help_view);

        String[] helpSectionsFiles = getResources().getStringArray(R.array.help_sections_files);
        // Falls back to the first section when the extra is absent; both arrays are indexed with
        // this value, so it must be in range for each.
        int helpSectionIndex = getIntent().getIntExtra(Consts.Extra.HELP_SECTION_TAG, 0);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getResources().getStringArray(R.array.help_sections)[helpSectionIndex]);

        HelpViewFragment frag = HelpViewFragment.newInstance(helpSectionsFiles[helpSectionIndex]);
        // Replace leaves only this fragment in the root container.
        getSupportFragmentManager().beginTransaction().replace(R.id.root, frag).commit();
    }
}
