package com.ixbetro.interneturok.core.ui;

import android.os.Bundle;

import com.ixbetro.interneturok.core.R;

public class SearchActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_search);
        // This runs on every onCreate, so after recreation the restored fragment in R.id.root is
        // replaced by a new SearchFragment.
        getSupportFragmentManager().beginTransaction().replace(R.id.root, new SearchFragment()).commit();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
