/*
 * Hosts the subject list and, on layouts that include a section frame, a side pane for the chosen
 * schedule. Split mode is detected in onCreateView from whether that frame exists, and it steers
 * every later step: onScheduleSelected swaps a child fragment into the pane in split mode, or
 * starts a separate activity otherwise. The no-connection methods toggle an overlay view and hide
 * the pane while it shows.
 */
package com.ixbetro.interneturok.core.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixbetro.interneturok.core.Consts;
import com.ixbetro.interneturok.core.R;
import com.ixbetro.interneturok.core.sqlite.Schedule;

public class AllLessonsFragment extends BaseFragment {
    private View mNoConnectionView;

    private View mSectionView;
    private boolean mSplitMode;
    /**
     * Row id of the schedule in the side pane; starts at 0 and lets repeated taps on the same
     * schedule skip the replace.
     */
    private int mCurrentSchedule;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fmt_all_lessons, null);
        mNoConnectionView = view.findViewById(R.id.placeholder_no_connection);

        // The frame exists only in the split layout, so null here means single-pane mode.
        mSectionView = view.findViewById(R.id.fmt_section);
        mSplitMode = mSectionView != null;
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Child fragments are restored on re-creation, so they are added only while the schedule
        // frame is empty; replacing them again would discard the restored ones.
        if (getChildFragmentManager().findFragmentById(R.id.fmt_schedule) == null) {
            getChildFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fmt_schedule, new SubjectsFragment())
                    .commit();
            if (mSplitMode) {
                getChildFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fmt_section, PlaceholderFragment
                                .newInstance(R.layout.fmt_placeholder_sections, R.string.placeholder_section))
                        .commit();
            }
        }
    }

    public void showNoConnectionPlaceholder(View.OnClickListener l) {
        mNoConnectionView.setVisibility(View.VISIBLE);
        mNoConnectionView.setOnClickListener(l);
        if (mSplitMode) {
            mSectionView.setVisibility(View.GONE);
        }
    }

    public void hideNoConnectionPlaceholder() {
        mNoConnectionView.setVisibility(View.GONE);
        mNoConnectionView.setOnClickListener(null);
        if (mSplitMode) {
            mSectionView.setVisibility(View.VISIBLE);
        }
    }

    public void onScheduleSelected(Schedule schedule) {
        if (mSplitMode) {
            // Example: selecting row 7 twice replaces the pane once; the second tap matches
            // mCurrentSchedule and does nothing.
            if (mCurrentSchedule != schedule.getRowId()) {
                Fragment fmt = new SchedulesFragment();

                Bundle bundle = new Bundle();
                bundle.putString(Consts.Extra.TITLE_TAG, schedule.getSubjectName() + ", " + schedule.getName());
                bundle.putInt(Consts.Extra.SCHEDULE_ID_TAG, schedule.getRowId());
                fmt.setArguments(bundle);
                getChildFragmentManager()
                        .beginTransaction()
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .replace(R.id.fmt_section, fmt)
                        .commit();
                mCurrentSchedule = schedule.getRowId();
            }
        } else {
            // Single-pane: the same comma-joined title and schedule id travel as intent extras
            // instead of fragment arguments.
            Intent intent = new Intent(getActivity().getApplicationContext(), SectionsActivity.class);
            intent.putExtra(Consts.Extra.TITLE_TAG, schedule.getSubjectName() + ", " + schedule.getName());
            intent.putExtra(Consts.Extra.SCHEDULE_ID_TAG, schedule.getRowId());
            startActivity(intent);
        }
    }
}
