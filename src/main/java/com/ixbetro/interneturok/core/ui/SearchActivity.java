/*
 * Screen that holds a SearchFragment in the R.id.root container of ac_search, with the action
 * bar's home button shown as up; the fragment is created only on a first start.
 */
package com.ixbetro.interneturok.core.ui;

import android.os.Bundle;

import com.ixbetro.interneturok.core.R;

public class SearchActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_search);
        // After recreation the fragment restored in R.id.root stays.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.root, new SearchFragment()).commit();
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
