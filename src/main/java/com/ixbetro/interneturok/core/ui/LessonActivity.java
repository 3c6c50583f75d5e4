/*
 * A lesson screen whose action bar overlays the content. Because the bar floats over the root
 * FrameLayout, setTopMargin lets callers push that root down by a pixel value, such as the bar
 * height, so content is not hidden under it.
 */
package com.ixbetro.interneturok.core.ui;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.Window;
import com.ixbetro.interneturok.core.R;

public class LessonActivity extends BaseActivity {

    private FrameLayout mRoot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this precedes super.onCreate
        // and setContentView.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_lesson);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mRoot = (FrameLayout) findViewById(R.id.root);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.lesson, menu);
        return true;
    }

    public void setTopMargin(int val) {
        // New params replace the root's old ones, keeping it full size in both directions with
        // only the top margin changed.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        lp.setMargins(0, val, 0, 0);
        mRoot.setLayoutParams(lp);
    }
}
