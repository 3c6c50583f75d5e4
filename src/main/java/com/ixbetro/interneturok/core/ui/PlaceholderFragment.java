/*
 * Shows a static screen: newInstance stores a layout resource id and a string resource id in the
 * arguments. onCreateView inflates that layout and puts the string into its placeholder_text view,
 * so the layout passed in must contain a TextView with that id.
 */
package com.ixbetro.interneturok.core.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixbetro.interneturok.core.R;

public class PlaceholderFragment extends BaseFragment {

    public static PlaceholderFragment newInstance(int layoutResourceId, int stringId) {
        PlaceholderFragment fragment = new PlaceholderFragment();
        Bundle args = new Bundle();
        args.putInt("layoutId", layoutResourceId);
        args.putInt("stringId", stringId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getArguments().getInt("layoutId", 0), container, false);
        ((TextView) view.findViewById(R.id.placeholder_text)).setText(getArguments().getInt("stringId", 0));
        return view;
    }
}
