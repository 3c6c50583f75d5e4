/*
 * Runs a lesson search. Text typed into an action-bar field is checked and stored in
 * mSearchString, and the search loader is started again. When that loader finishes, three steps
 * run in a fixed order: a cursor of NewLesson ids sets the "new" flag on SearchLesson rows, then a
 * cursor of SavedLessonInfo ids sets the "downloaded" flag, and only then changeCursor queries
 * SearchSchedule and hands it to the adapter. The adapter shows each schedule as a group that is
 * always expanded, with its lessons laid out in rows of mColumnNumber cells. The progress bar,
 * list and two placeholders are shown or hidden by hand at each stage.
 */
package com.ixbetro.interneturok.core.ui;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CursorTreeAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.jaltatra.dk.sqlite.SQLiteUtils;
import com.jaltatra.dk.sqlite.dao.CachedSQLiteDAOFactory;
import com.jaltatra.dk.sqlite.dao.SQLiteDAOFactory;
import com.ixbetro.interneturok.core.Consts;
import com.ixbetro.interneturok.core.R;
import com.ixbetro.interneturok.core.api.ApiConfig;
import com.ixbetro.interneturok.core.api.handler.SearchLessonsHandler;
import com.ixbetro.interneturok.core.api.loader.SearchLessonsLoader;
import com.ixbetro.interneturok.core.sqlite.NewLesson;
import com.ixbetro.interneturok.core.sqlite.SavedLessonInfo;
import com.ixbetro.interneturok.core.sqlite.Schedule;
import com.ixbetro.interneturok.core.sqlite.SearchLesson;
import com.ixbetro.interneturok.core.sqlite.SearchSchedule;

import java.net.URI;
import java.util.regex.Pattern;

public class SearchFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Because matches() is used rather than find(), only input made up entirely of these
     * characters is rejected: "?!%" fails, while "math?" passes.
     */
    private static final Pattern sInputFilter = Pattern.compile("[~'\"`$&#@?!%^\\(\\)\\[\\]]+");
    private ProgressBar mLoader;
    private SearchAdapter mSearchAdapter;
    private ExpandableListView mLessonList;
    private TextView mPlaceholderNoData;
    private LinearLayout mPlaceholderNoConnection;
    private EditText mSearchEdit;
    /**
     * Stays null until the first accepted search, so the initLoader call in onActivityCreated
     * creates no search loader on a fresh screen.
     */
    private String mSearchString;

    /**
     * The cast holds because bindChildView gives this listener only to LessonListItem cells. The
     * lesson's runtime class name is passed so the next screen receives its concrete type.
     */
    private final View.OnClickListener mItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LessonFragment.LessonListItem lessonListItem = (LessonFragment.LessonListItem) v;
            Intent intent = new Intent(getActivity(),
                    LessonActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(Consts.Extra.TITLE_TAG, lessonListItem.getTitle());
            intent.putExtra(Consts.Extra.LESSON_ID_TAG, lessonListItem.getUid());
            intent.putExtra(Consts.Extra.SCHEDULE_ID_TAG, lessonListItem.getScheduleId());
            intent.putExtra(Consts.Extra.CLASS_NAME_TAG, lessonListItem.getLesson().getClass().
                    getName());
            getActivity().startActivity(intent);
        }
    };

    /**
     * Retry from the no-connection placeholder. The old loader is destroyed first, so initLoader
     * builds a new one for the current mSearchString instead of returning the failed one.
     */
    private final View.OnClickListener mPlaceholderClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getLoaderManager().destroyLoader(R.id.schedules_loader);
            getLoaderManager().initLoader(R.id.schedules_loader, null, SearchFragment.this);
        }
    };

    private final MenuItem.OnActionExpandListener mExpandListener =
            new MenuItem.OnActionExpandListener() {
        @Override
        public boolean onMenuItemActionExpand(MenuItem item) {
            return true;
        }

        @Override
        public boolean onMenuItemActionCollapse(MenuItem item) {
            // Collapsing the search field closes the whole activity, since the screen has no use
            // without the field.
            getActivity().finish();
            return true;
        }
    };

    private final TextView.OnEditorActionListener mOnEditorActionListener =
            new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

            boolean isHandled = false;
            // Only the IME search action is handled. Other actions, and rejected input, return
            // false so the editor keeps its default behaviour.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                String search = mSearchEdit.getText().toString();
                // The length is measured after trimming: "  ab " has two characters left, so it
                // shows the too-short toast.
                if (search.trim().length() >= 3) {
                    // The filter and the slash check run on the untrimmed text. A query that
                    // passes is stored trimmed.
                    if (sInputFilter.matcher(search).matches() || search.startsWith("/")) {
                        Toast.makeText(getActivity(),
                                R.string.search_request_error, Toast.LENGTH_SHORT).show();
                    } else {
                        mSearchString = search.trim();
                        InputMethodManager imm = (InputMethodManager) getActivity().
                                getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(mSearchEdit.getWindowToken(), 0);
                        // Destroying before init is required, because initLoader on a live id
                        // would reuse the loader that still holds the previous query.
                        getLoaderManager().destroyLoader(R.id.schedules_loader);
                        getLoaderManager().initLoader(R.id.schedules_loader, null,
                                SearchFragment.this);

                        isHandled = true;
                    }
                } else {
                    Toast.makeText(getActivity(),
                            R.string.dialog_error_search, Toast.LENGTH_SHORT).show();
                }
            }
            return isHandled;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fmt_search, container, false);

        mLoader = (ProgressBar) view.findViewById(R.id.loader);
        mLessonList = (ExpandableListView) view.findViewById(android.R.id.list);
        // The expand/collapse arrow is removed, because groups are kept expanded and cannot be
        // toggled.
        mLessonList.setGroupIndicator(null);
        mPlaceholderNoData = (TextView) view.findViewById(R.id.placeholder_no_data);
        mPlaceholderNoConnection = (LinearLayout) view.findViewById(R.id.placeholder_no_connection);
        mPlaceholderNoConnection.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Needed so that onCreateOptionsMenu runs. mSearchEdit stays null until then, and the
        // editor listener depends on it.
        setHasOptionsMenu(true);

        // The host must be a BaseActivity, since the column count comes from it. The adapter
        // starts with no cursor until changeCursor supplies one.
        mSearchAdapter = new SearchAdapter(
                getActivity(), ((BaseActivity) getActivity()).getGridColumnNumber(),
                mItemClickListener);
        mLessonList.setAdapter(mSearchAdapter);
        // A fragment restored after recreation joins the search loader it kept.
        getLoaderManager().initLoader(R.id.schedules_loader, null, this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.search, menu);
        final MenuItem searchItem = menu.findItem(R.id.search_edit);
        mSearchEdit = (EditText) searchItem.getActionView();

        // The field is expanded and focused at once, so the screen opens ready for typing.
        searchItem.expandActionView();
        searchItem.getActionView().requestFocus();

        searchItem.setOnActionExpandListener(mExpandListener);
        mSearchEdit.setOnEditorActionListener(mOnEditorActionListener);

        setClearButton(mSearchEdit);
    }

    /**
     * Puts a clear icon at the right edge of the field. Lifting a finger inside the icon's area
     * empties the text. For example, with width 400, right padding 10 and an icon 32 wide, a
     * release at x > 358 clears the field.
     */
    private void setClearButton(final EditText edit) {
        final Drawable clearIcon = getResources().getDrawable(R.drawable.ic_clear);
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        edit.setCompoundDrawables(null, null, clearIcon, null);

        edit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP && event.getX()
                        > edit.getWidth() - edit.getPaddingRight() - clearIcon.getIntrinsicWidth()) {
                    edit.setText("");
                }
                // Returning false lets the EditText handle the touch as well, such as moving the
                // cursor or showing the keyboard.
                return false;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set in onResume and removed in onPause, so taps are handled only while the fragment is
        // resumed.
        mPlaceholderNoConnection.setOnClickListener(mPlaceholderClickListener);
        mLessonList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition,
                                        long id) {
                /** We do not want the grouped items to expand or collapse */
                return true;
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();

        mLessonList.setOnGroupClickListener(null);
        mPlaceholderNoConnection.setOnClickListener(null);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Handles all three ids of the chain. Any other id gets null.
        if (id == R.id.schedules_loader) {
            // With no accepted query, no loader is created, so the list and placeholders stay as
            // they are.
            if (mSearchString == null || TextUtils.isEmpty(mSearchString)) {
                return null;
            }

            /** Show loading progress and hide placeholders */
            mLoader.setVisibility(View.VISIBLE);
            mLessonList.setVisibility(View.GONE);
            mPlaceholderNoConnection.setVisibility(View.GONE);
            mPlaceholderNoData.setVisibility(View.GONE);

            /** Start schedules loader */
            return new SearchLessonsLoader(getActivity().getApplicationContext(),mSearchString,
                    new SearchLessonsHandler(getActivity().getContentResolver()) {
                        @Override
                        public void onException(URI uri, Exception e) {
                            // Runs on a failed request. The list stays hidden from the step above,
                            // and the no-connection placeholder offers a retry.
                            mLoader.setVisibility(View.GONE);
                            mPlaceholderNoConnection.setVisibility(View.VISIBLE);
                        }
                    });
        } else if (id == R.id.new_lessons_loader) {
            /** Start new lessons loader */
            return new CursorLoader(getActivity(), SQLiteUtils.getBaseUri(NewLesson.class),
                    new String[]{BaseColumns._ID}, null, null, null);
        } else if (id == R.id.saved_lessons_loader) {
            /** Start saved lessons loader */
            return new CursorLoader(getActivity(), SQLiteUtils.getBaseUri(SavedLessonInfo.class),
                    new String[]{BaseColumns._ID}, null, null, null);
        } else {
            return null;
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Each branch starts the next step only after its own work is done, so the flags are
        // written before the adapter reads SearchLesson rows.
        if (loader.getId() == R.id.schedules_loader) {
            /** Load data went well. We need to check for new and saved lessons */
            getLoaderManager().initLoader(R.id.new_lessons_loader, null, this);
        } else if (loader.getId() == R.id.new_lessons_loader) {
            /** Clear previous new flag */
            ContentValues contentValues = new ContentValues();
            // Every SearchLesson row is cleared first, so flags from an earlier search do not
            // carry over to rows outside the current NewLesson set.
            contentValues.putNull("new");
            getActivity().getContentResolver().update(SQLiteUtils.getBaseUri(SearchLesson.class),
                    contentValues, null, null);

            /** Set new flag to new lessons */
            final ContentValues values = new ContentValues();
            values.put("new", "1");
            // One update per id in the cursor. On an empty cursor moveToFirst fails and
            // isAfterLast is true, so no row is flagged.
            data.moveToFirst();
            while (!data.isAfterLast()) {
                getActivity().getContentResolver().update(SQLiteUtils.getBaseUri(SearchLesson.class),
                        values, BaseColumns._ID + "=?", new String[]{String.valueOf(data.getInt(0))});
                data.moveToNext();
            }

            // Started only after every "new" flag is written. A loader already created for this id
            // is reused by initLoader.
            getLoaderManager().initLoader(R.id.saved_lessons_loader, null, this);
        } else if (loader.getId() == R.id.saved_lessons_loader) {
            /** Clear previous downloaded flag */
            ContentValues contentValues = new ContentValues();
            // Same reset-then-mark pattern as the "new" flag, this time driven by the
            // SavedLessonInfo ids.
            contentValues.putNull("downloaded");
            getActivity().getContentResolver().update(SQLiteUtils.getBaseUri(SearchLesson.class),
                    contentValues, null, null);

            /** Set downloaded flag to downloaded lessons */
            final ContentValues values = new ContentValues();
            values.put("downloaded", "1");
            data.moveToFirst();
            while (!data.isAfterLast()) {
                getActivity().getContentResolver().update(SQLiteUtils.getBaseUri(SearchLesson.class),
                        values, BaseColumns._ID + "=?", new String[]{String.valueOf(data.getInt(0))});
                data.moveToNext();
            }

            /** Change adapter data to present information to user */
            changeCursor();
        }
    }

    /**
     * Queries SearchSchedule directly rather than using a loader's cursor. Each row becomes one
     * group in the adapter.
     */
    private void changeCursor() {
        /** Search results loading has finished */
        final Cursor cursor = getActivity().getContentResolver().
                query(SQLiteUtils.getBaseUri(SearchSchedule.class), null, null, null, null);

        /** Hide all placeholders and progress indicators */
        mLoader.setVisibility(View.GONE);
        mPlaceholderNoConnection.setVisibility(View.GONE);

        /** Change adapter data to present information to user */
        mSearchAdapter.changeCursor(cursor);
        // Zero schedules means the search found nothing. The list then stays hidden as set in
        // onCreateLoader, and the no-data placeholder is shown.
        if (cursor.moveToFirst()) {
            mLessonList.setVisibility(View.VISIBLE);
            mPlaceholderNoData.setVisibility(View.GONE);

            /** We need to expand groups by default. User should not collapse them themselves */
            final int groupCount = mSearchAdapter.getGroupCount();
            // Each group is expanded here, and the group click listener blocks collapsing, so
            // lessons are always visible.
            for (int index = 0; index < groupCount; ++index) {
                mLessonList.expandGroup(index);
            }
        } else {
            /** Nothing found, so we show the no data placeholder */
            mPlaceholderNoData.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Called for any of the three loaders. It drops the adapter's cursor either way.
        mSearchAdapter.changeCursor(null);
    }

    /**
     * Groups are SearchSchedule rows. Each group's child cursor holds one row per lesson, but the
     * adapter reports one child per row of mColumnNumber lessons and fills each child view with up
     * to that many cells.
     */
    private static class SearchAdapter extends CursorTreeAdapter {

        private final ContentResolver mContentResolver;
        private final SQLiteDAOFactory mDAOFactory;
        private final int mColumnNumber;
        private final View.OnClickListener mItemClickListener;

        public SearchAdapter(Context context, int columnNumber,
                             View.OnClickListener itemClickListener) {
            super(null, context);

            mContentResolver = context.getContentResolver();
            // A single factory turns cursor rows into SearchSchedule and SearchLesson objects for
            // every group and child bind.
            mDAOFactory = new CachedSQLiteDAOFactory(mContentResolver);
            mColumnNumber = columnNumber;
            mItemClickListener = itemClickListener;
        }

        @Override
        protected Cursor getChildrenCursor(Cursor groupCursor) {
            /** Get SearchSchedule instance of current group */
            final SearchSchedule schedule = mDAOFactory.
                    getInstance(groupCursor, SearchSchedule.class);
            /** Return SearchLesson records that match schedule id */
            return mContentResolver.query(SQLiteUtils.getBaseUri(SearchLesson.class), null,
                    "schedule_id= ?",
                    new String[]{Integer.toString(schedule.getRowId())}, null);
        }

        @Override
        protected View newGroupView(Context context, Cursor cursor, boolean isExpanded,
                                    ViewGroup parent) {
            return new SectionListItem(context);
        }

        @Override
        protected void bindGroupView(View view, Context context, Cursor cursor,
                                     boolean isExpanded) {
            /** Bind group view to schedule according to current section */
            ((SectionListItem) view).setSchedule(mDAOFactory.
                    getInstance(cursor, SearchSchedule.class));
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Counts the lessons, then converts the count to grid rows. For example, 7 lessons in
            // 3 columns gives ceil(7/3) = 3 rows, and 6 lessons gives 2. If the count query
            // returns no row, the result is 0.
            Cursor cursor = mContentResolver.query(SQLiteUtils.getBaseUri(SearchLesson.class),
                    new String[]{"COUNT(" + BaseColumns._ID + ")"},
                    "schedule_id= ?",
                    new String[]{Long.toString(getGroupId(groupPosition))}, null);

            try {
                if (cursor.moveToFirst()) {
                    return (int) Math.ceil((double) cursor.getInt(0) / mColumnNumber);
                }
            } finally {
                cursor.close();
            }

            return 0;
        }

        @Override
        protected View newChildView(Context context, Cursor cursor, boolean isLastChild,
                                    ViewGroup parent) {
            // Each child view is built with exactly mColumnNumber cells. bindChildView relies on
            // get(index) existing for every column.
            final ContainerItem item = new ContainerItem(context);
            for (int index = 0; index < mColumnNumber; ++index) {
                final LessonFragment.LessonListItem listItem = new LessonFragment.LessonListItem(context, mColumnNumber);
                item.append(listItem);
            }
            return item;
        }

        @Override
        protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
            final ContainerItem listItem = (ContainerItem) view;
            // The cursor arrives at the child position, which is a grid row, so multiplying by the
            // column count gives that row's first lesson. Row 2 with 3 columns covers lessons 6 to
            // 8.
            final int firstItemIndex = cursor.getPosition() * mColumnNumber;

            for (int index = 0; index < mColumnNumber; ++index) {
                // Views are recycled, so a cell hidden on an earlier bind must be made visible
                // again.
                listItem.get(index).setVisibility(View.VISIBLE);

                // Cells past the last lesson are made INVISIBLE rather than GONE, so they keep
                // their space. With 7 lessons in 3 columns, row 2 shows only lesson 6 and hides
                // two cells.
                if (firstItemIndex + index > cursor.getCount() - 1) {
                    listItem.get(index).setVisibility(View.INVISIBLE);
                    continue;
                }

                // Moves the shared child cursor to each lesson in turn and leaves it on the last
                // one read.
                cursor.moveToPosition(firstItemIndex + index);
                final LessonFragment.LessonListItem lessonListItem =
                        (LessonFragment.LessonListItem) listItem.get(index);
                final SearchLesson lesson = mDAOFactory.getInstance(cursor, SearchLesson.class);

                lessonListItem.setLesson(lesson);
                // The old image is cleared before the new URL is set, so a recycled cell does not
                // keep showing the previous lesson's preview.
                lessonListItem.setImageDrawable(null);
                lessonListItem.setPosition(firstItemIndex + index, false);
                lessonListItem.setOnClickListener(mItemClickListener);
                lessonListItem.setImageUrl(ApiConfig.getSmallPreviewUrl(context,
                        lesson.getUid()));
            }
        }

        @Override
        public long getGroupId(int groupPosition) {
            Cursor cursor = getGroup(groupPosition);
            // Returns -1 when there is no group cursor at that position. Otherwise it returns the
            // schedule row id, which getChildrenCount uses as schedule_id.
            return cursor == null ? -1 : mDAOFactory.
                    getInstance(cursor, SearchSchedule.class).getRowId();
        }
    }

    /**
     * Group header view. It reuses the saved-lessons group layout with its left icon hidden.
     */
    public static class SectionListItem extends LinearLayout {

        private final TextView mTitle;

        public SectionListItem(Context context) {
            super(context);
            LayoutInflater.from(context).inflate(R.layout.list_group_saved, this);
            mTitle = (TextView) findViewById(R.id.title);
            findViewById(R.id.drawable_left).setVisibility(View.GONE);
        }

        public void setSchedule(Schedule schedule) {
            // Prints the subject and schedule name joined by a comma, such as "Math, Grade 5".
            mTitle.setText(schedule.getSubjectName() + ", "
                    + schedule.getName());
        }
    }
}
