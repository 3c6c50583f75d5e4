package com.ixbetro.interneturok.core.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ixbetro.interneturok.core.R;

/**
 * List item that holds appended views, each followed by a vertical divider
 */
public class ContainerItem extends LinearLayout {
    LinearLayout mContainer;

    public ContainerItem(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.list_container, this);
        mContainer = (LinearLayout) findViewById(R.id.container);
    }

    public void append(View view) {
        // Weight 1 splits the width equally among appended views, while dividers keep a fixed
        // width.
        view.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        mContainer.addView(view);
        // A divider follows every view, the last one included, which is why get doubles the index.
        View divider = LayoutInflater.from(view.getContext()).inflate(R.layout.divider_vertical, mContainer, false);
        int width = (int) view.getContext().getResources().getDimension(R.dimen.vertical_divider_width);
        divider.setLayoutParams(new LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        mContainer.addView(divider);
    }

    // Every appended view is followed by a divider, so views sit at even positions
    public View get(int i) {
        return mContainer.getChildAt(i * 2);
    }
}
