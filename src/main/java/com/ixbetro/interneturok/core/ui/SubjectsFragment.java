/*
 * Shows subjects as expandable groups, each listing its schedules as children, and hands a tapped
 * schedule to the parent AllLessonsFragment. A SubjectsLoader supplies the subject cursor, and
 * SubjectAdapter queries each group's schedules through the content resolver, binding them into
 * SubjectListItem and ScheduleListItem views. Two fields hold the index of the open group and the
 * row id of the highlighted schedule. Both are saved with the instance state and reapplied when
 * the loader delivers data. On a load error the parent shows a no-connection placeholder, and
 * clicking it rebuilds the loader from scratch.
 */
package com.ixbetro.interneturok.core.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorTreeAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jaltatra.dk.sqlite.SQLiteUtils;
import com.jaltatra.dk.sqlite.dao.CachedSQLiteDAOFactory;
import com.jaltatra.dk.sqlite.dao.SQLiteDAOFactory;
import com.jaltatra.dk.view.ViewCompat;
import com.ixbetro.interneturok.core.R;
import com.ixbetro.interneturok.core.api.handler.SubjectsHandler;
import com.ixbetro.interneturok.core.api.loader.SubjectsLoader;
import com.ixbetro.interneturok.core.sqlite.Schedule;
import com.ixbetro.interneturok.core.sqlite.Subject;

import java.net.URI;

public class SubjectsFragment extends BaseFragment
    implements LoaderManager.LoaderCallbacks<Cursor> {

    // инстанс состояния

    private static final String LIST_EXPAND_STATE = "SchedulesFragment.LIST_EXPAND_STATE";
    private static final String LIST_SELECTED_ITEM = "SchedulesFragment.LIST_SELECTED_ITEM";

    // вьюхи

    private ExpandableListView mListView;
    private ProgressBar mLoader;

    // дата

    private SubjectAdapter mListAdapter;
    /**
     * Position of the group the user last opened, or -1 for none; it is saved in
     * onSaveInstanceState and re-expanded in onLoadFinished.
     */
    private int mExpandedGroup = -1;
    /**
     * Child id of the highlighted schedule, or -1 for none; SubjectAdapter.bindChildView compares
     * it with each schedule's row id.
     */
    private int mSelectedItemId = -1;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fmt_all, null);

        mLoader = (ProgressBar) view.findViewById(R.id.loader);
        mListView = (ExpandableListView) view.findViewById(android.R.id.list);
        mListView.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);

        // The shadow view is kept only on tablets and removed from layout on other devices.
        if (!((BaseActivity) getActivity()).isTablet()) {
            view.findViewById(R.id.shadow).setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mListAdapter = new SubjectAdapter(getActivity());
        mListView.setAdapter(mListAdapter);
        // The open group and the highlighted schedule are restored before the loader starts, so
        // onLoadFinished can reapply them once data arrives.
        if (savedInstanceState != null) {
            mExpandedGroup = savedInstanceState.getInt(LIST_EXPAND_STATE, -1);
            mSelectedItemId = savedInstanceState.getInt(LIST_SELECTED_ITEM, -1);
        }
        // initLoader reuses an existing loader with this id and calls onCreateLoader only when
        // there is none.
        getLoaderManager().initLoader(R.id.subjects_loader, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listeners are attached only while the fragment is resumed and are cleared in onPause, so
        // taps on a paused fragment do not reach the parent fragment.
        mListView.setOnGroupClickListener(mGroupClickListener);
        mListView.setOnChildClickListener(mChildClickListener);
    }

    @Override
    public void onPause() {
        mListView.setOnGroupClickListener(null);
        mListView.setOnChildClickListener(null);
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(LIST_EXPAND_STATE, mExpandedGroup);
        outState.putInt(LIST_SELECTED_ITEM, mSelectedItemId);
    }

    /**
     * Each new loader first clears any placeholder left by an earlier failure. The handler's
     * onException hides the progress bar and asks the parent to show the placeholder, whose click
     * goes to the retry listener below.
     */
    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        ((AllLessonsFragment) getParentFragment()).hideNoConnectionPlaceholder();
        return new SubjectsLoader(getActivity().getApplicationContext(),
                new SubjectsHandler(getActivity().getContentResolver()) {

                    @Override
                    public void onException(final URI uri, final Exception ex) {
                        mLoader.setVisibility(View.GONE);
                        ((AllLessonsFragment) getParentFragment())
                                .showNoConnectionPlaceholder(mNoConnectionClickListener);
                    }
                }
        );
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {
        mListAdapter.changeCursor(cursor);
        mLoader.setVisibility(View.GONE);
        // This runs only if the cursor holds at least one subject and a group was remembered. For
        // example, after rotation with group 2 open and schedule 15 highlighted, group 2 is
        // expanded and scrolled to, and 15 is marked again.
        if (cursor.moveToFirst() && mExpandedGroup != -1) {
            mListView.expandGroup(mExpandedGroup);
            mListView.smoothScrollToPosition(mExpandedGroup);
            mListAdapter.setSelection(mSelectedItemId);
        }
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
        // Drops the adapter's cursor when the loader's data goes away, so the list no longer holds
        // it.
        mListAdapter.changeCursor(null);
    }

    private final ExpandableListView.OnGroupClickListener mGroupClickListener = new ExpandableListView.OnGroupClickListener() {

        @Override
        public boolean onGroupClick(final ExpandableListView parent, final View v,
                                    final int groupPosition, final long id) {
            boolean handled = false;
            // A tap on a closed group collapses groups from index 0 up to the list's item count,
            // then opens the tapped group, selects it and remembers it; returning true skips the
            // list's default toggle. A tap on an open group returns false and leaves the toggle to
            // the list.
            if (!parent.isGroupExpanded(groupPosition)) {
                for (int i = 0; i < parent.getCount(); i++) {
                    parent.collapseGroup(i);
                }
                parent.expandGroup(groupPosition);
                parent.setSelection(groupPosition);
                mExpandedGroup = groupPosition;
                handled = true;
            }
            return handled;
        }

    };

    private final ExpandableListView.OnChildClickListener mChildClickListener = new ExpandableListView.OnChildClickListener() {

        @Override
        public boolean onChildClick(final ExpandableListView parent, final View v,
                                    final int groupPosition, final int childPosition,
                                    final long id) {
            // In a CursorTreeAdapter the child id is read from the child cursor's _id column, and
            // bindChildView compares the stored value with each row id. The Schedule passed to the
            // parent is the tag set in setSchedule.
            mSelectedItemId = (int) id;
            mListAdapter.setSelection(mSelectedItemId);
            ((AllLessonsFragment) getParentFragment()).onScheduleSelected((Schedule) v.getTag());
            return true;
        }

    };

    /**
     * Clears the list and shows the progress bar. The loader is destroyed before initLoader so
     * that onCreateLoader runs again and starts a fresh load, rather than reusing the failed
     * loader.
     */
    private final View.OnClickListener mNoConnectionClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            mListAdapter.changeCursor(null);
            mLoader.setVisibility(View.VISIBLE);
            getLoaderManager().destroyLoader(R.id.subjects_loader);
            getLoaderManager().initLoader(R.id.subjects_loader, null, SubjectsFragment.this);
        }

    };

    public static class SubjectListItem extends LinearLayout {

        private final ImageView mDrawableLeft;
        private final TextView mTitle;

        public SubjectListItem(final Context context) {
            super(context);
            LayoutInflater.from(context).inflate(R.layout.list_group, this);

            mDrawableLeft = (ImageView) findViewById(R.id.drawable_left);
            mTitle = (TextView) findViewById(R.id.title);
        }

        /**
         * The title is rendered from HTML. The icon is looked up by name as drawable subject_<uid>
         * in the app package, so uid 5 gives subject_5. getIdentifier returns 0 when no such
         * drawable exists, and the icon is then hidden.
         */
        public void setSubject(final Subject subject) {
            mTitle.setText(Html.fromHtml(subject.getName()));

            String pkgName = getContext().getPackageName();
            int resId = getContext().getResources().getIdentifier(pkgName + ":drawable/subject_"
                            + subject.getUid(), null, null);
            if (resId != 0) {
                mDrawableLeft.setImageResource(resId);
            } else {
                mDrawableLeft.setVisibility(GONE);
            }
        }

    }

    public static class ScheduleListItem extends LinearLayout {

        private final TextView mTitle;
        private final View mRoot;

        public ScheduleListItem(final Context context) {
            super(context);
            LayoutInflater.from(context).inflate(R.layout.list_child, this);

            mTitle = (TextView) findViewById(R.id.title);
            mRoot = findViewById(R.id.root);
        }

        /**
         * The Schedule is stored as the view's tag so the child click listener can read it back.
         */
        public void setSchedule(final Schedule schedule) {
            setTag(schedule);
            mTitle.setText(Html.fromHtml(schedule.getName()));
        }

        /**
         * Swaps the root background between the selected and the normal child drawable.
         * bindChildView calls it on every bind, so a recycled row is always repainted to match
         * mSelection.
         */
        public void setScheduleSelection(final boolean isSelected) {
            if (isSelected) {
                ViewCompat.setBackground(mRoot, getResources().getDrawable(R.drawable.list_child_selected));
            } else {
                ViewCompat.setBackground(mRoot, getResources().getDrawable(R.drawable.list_child_even));
            }
        }

    }

    /**
     * Groups come from the cursor passed through changeCursor, and each group's children come from
     * a separate schedule query. Model objects are built from the current cursor row by a caching
     * DAO factory.
     */
    private static class SubjectAdapter extends CursorTreeAdapter {

        private final ContentResolver mDatabase;
        private final SQLiteDAOFactory mModelFactory;
        /**
         * Row id of the schedule to highlight; -1 until setSelection is called.
         */
        private int mSelection;

        public SubjectAdapter(final Context context) {
            super(null, context);
            mDatabase = context.getContentResolver();
            mModelFactory = new CachedSQLiteDAOFactory(context.getContentResolver());
            mSelection = -1;
        }

        /**
         * notifyDataSetChanged(false) rebinds the visible rows while keeping the existing children
         * cursors instead of releasing them, so only the highlight changes.
         */
        public void setSelection(final int schedule) {
            mSelection = schedule;
            notifyDataSetChanged(false);
        }

        @Override
        protected Cursor getChildrenCursor(final Cursor cursor) {
            Subject subject = mModelFactory.getInstance(cursor, Subject.class);
            return mDatabase.query(SQLiteUtils.getBaseUri(Schedule.class), null,
                    "subject_id=?", new String[] {Integer.toString(subject.getRowId())},
                    null);
        }

        @Override
        protected View newGroupView(final Context context, final Cursor cursor,
                                    final boolean isExpanded, final ViewGroup parent) {
            return new SubjectListItem(context);
        }

        @Override
        protected void bindGroupView(final View view, final Context context,
                                     final Cursor cursor, final boolean isExpanded) {
            ((SubjectListItem) view).setSubject(mModelFactory.getInstance(cursor, Subject.class));
        }

        @Override
        protected View newChildView(final Context context, final Cursor cursor,
                                    final boolean isLastChild, final ViewGroup parent) {
            return new ScheduleListItem(context);
        }

        @Override
        protected void bindChildView(final View view, final Context context, final Cursor cursor,
                                     final boolean isLastChild) {
            Schedule schedule = mModelFactory.getInstance(cursor, Schedule.class);
            ScheduleListItem item = (ScheduleListItem) view;
            item.setSchedule(schedule);
            item.setScheduleSelection(schedule.getRowId() == mSelection);
        }

    }

}
