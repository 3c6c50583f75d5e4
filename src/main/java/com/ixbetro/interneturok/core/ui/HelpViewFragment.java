/*
 * Shows a single web page in a WebView: newInstance stores the url in the fragment arguments, and
 * onCreateView reads it back and loads it once the layout is inflated.
 */
package com.ixbetro.interneturok.core.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ixbetro.interneturok.core.Consts;
import com.ixbetro.interneturok.core.R;

/**
 * Shows one help page, given by its url.
 */
public class HelpViewFragment extends BaseFragment {

    public static HelpViewFragment newInstance(String url) {
        HelpViewFragment fragment = new HelpViewFragment();
        Bundle args = new Bundle();
        args.putString(Consts.Extra.LESSON_URL, url);
        // Arguments survive the fragment being recreated by the system, so the url is read from
        // them rather than kept in a field.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fmt_help_view, container, false);
        WebView contentView = (WebView) view.findViewById(R.id.web_content);
        contentView.loadUrl(getArguments().getString(Consts.Extra.LESSON_URL));
        return view;
    }
}
