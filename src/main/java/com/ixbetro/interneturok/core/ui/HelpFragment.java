/*
 * Lists help section titles and, on tap, asks the hosting HelpActivity to open the matching
 * section. Titles and file names come from two parallel string arrays read by position, so both
 * resources must list sections in the same order and length. The adapter and click listener are
 * attached in onResume and removed in onPause.
 */
package com.ixbetro.interneturok.core.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixbetro.interneturok.core.R;

public class HelpFragment extends BaseFragment {

    private ListView mList;
    private HelpAdapter mAdapter;

    private String[] mSections;
    private String[] mFiles;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mSections and mFiles are indexed together by list position; an entry missing from
        // help_sections_files makes the click handler throw ArrayIndexOutOfBoundsException.
        mSections = getResources().getStringArray(R.array.help_sections);
        mFiles = getResources().getStringArray(R.array.help_sections_files);

        mAdapter = new HelpAdapter(getActivity(), mSections);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fmt_help, container, false);
        mList = (ListView) view.findViewById(android.R.id.list);
        mList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // тень только для планшетов
        if (!((BaseActivity) getActivity()).isTablet()) {
            // On phones the shadow view is hidden entirely.
            view.findViewById(R.id.shadow).setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(mClickListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Detaching the adapter in onPause pairs with reattaching it in onResume.
        mList.setAdapter(null);
        mList.setOnItemClickListener(null);
    }

    private final AdapterView.OnItemClickListener mClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // Focus is taken from touch first so the single-choice selection of the tapped row
            // shows, which matters on tablets where the list stays beside the opened section.
            mList.requestFocusFromTouch();
            mList.setSelection(position);
            ((HelpActivity) getActivity()).openSection(mFiles[position], mSections[position], position);
        }
    };

    //region Adapter & ListItem
    private class HelpAdapter extends ArrayAdapter<String> {

        private final Context mContext;
        private final String[] mValues;

        public HelpAdapter(Context context, String[] values) {
            super(context, R.layout.list_help, values);
            mContext = context;
            mValues = values;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // оптимизация - сохраняем уже созданные view
            if (view instanceof HelpListItem) {
                final HelpListItem recycledView = (HelpListItem) view;
                attachDataToView(recycledView, mValues[position]);
                return recycledView;
            } else {
                final HelpListItem emptyView = new HelpListItem(mContext);
                attachDataToView(emptyView, mValues[position]);
                return emptyView;
            }
        }

        private void attachDataToView(HelpListItem view, String value) {
            view.setTitle(value);
        }
    }

    public static class HelpListItem extends LinearLayout {

        private final TextView mTitle;

        public HelpListItem(Context context) {
            super(context);
            LayoutInflater.from(context).inflate(R.layout.list_help, this);
            mTitle = (TextView) findViewById(R.id.title);
        }

        public void setTitle(String title) {
            mTitle.setText(title);
        }
    }
    //endregion
}
