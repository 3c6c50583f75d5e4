/*
 * Lists the sections of one schedule as an expandable list whose children are rows of lesson
 * tiles, one tile per grid column. Loading runs as a chain of three loaders. The sections loader
 * runs first, then the new-lessons loader marks lessons as "new", then the saved-lessons loader
 * marks them as "downloaded". Only after that does changeCursor query the local sections and hand
 * them to the adapter. One group at a time is kept open by tapping, and its position is saved
 * across recreation. On a loader error a no-connection placeholder appears, and tapping it
 * restarts the chain.
 */
package com.ixbetro.interneturok.core.ui;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorTreeAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jaltatra.dk.sqlite.SQLiteUtils;
import com.jaltatra.dk.sqlite.dao.CachedSQLiteDAOFactory;
import com.jaltatra.dk.sqlite.dao.SQLiteDAOFactory;
import com.ixbetro.interneturok.core.Consts;
import com.ixbetro.interneturok.core.R;
import com.ixbetro.interneturok.core.api.ApiConfig;
import com.ixbetro.interneturok.core.api.handler.SectionsHandler;
import com.ixbetro.interneturok.core.api.loader.SectionsLoader;
import com.ixbetro.interneturok.core.sqlite.Lesson;
import com.ixbetro.interneturok.core.sqlite.NewLesson;
import com.ixbetro.interneturok.core.sqlite.SavedLessonInfo;
import com.ixbetro.interneturok.core.sqlite.Section;

import java.net.URI;

public class SchedulesFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String LIST_EXPAND_STATE = "SectionsFragment_LIST_EXPAND_STATE";

    /**
     * Schedule whose sections are shown; it comes from the arguments, else from the activity
     * intent, which yields -1 when the extra is absent.
     */
    private int mScheduleId;

    /**
     * Position of the open group; saved in onSaveInstanceState and expanded again after each
     * reload in changeCursor.
     */
    private int mExpandedGroup;

    private ProgressBar mLoader;

    private ExpandableListView mListView;

    private CursorTreeAdapter mListAdapter;

    private View mNoConnectionView;


    /**
     * Tapping a closed group collapses the groups, expands only the tapped one and consumes the
     * click. Tapping an open group returns false, so the list's default handling collapses it.
     */
    private final ExpandableListView.OnGroupClickListener mGroupListener = new ExpandableListView.OnGroupClickListener() {
        @Override
        public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
            if (!parent.isGroupExpanded(groupPosition)) {
                for (int i = 0; i < parent.getCount(); i++)
                    parent.collapseGroup(i);

                parent.expandGroup(groupPosition);
                mExpandedGroup = groupPosition;
                return true;
            }
            return false;
        }
    };
    /**
     * Every tile is a LessonFragment.LessonListItem, so the clicked view is cast back to read the
     * lesson's uid, its title and the class name of its lesson object for startLessonActivity.
     */
    private final View.OnClickListener mItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LessonFragment.LessonListItem lessonListItem = (LessonFragment.LessonListItem) v;
            startLessonActivity(lessonListItem.getUid(), lessonListItem.getTitle(), lessonListItem.getLesson().getClass().getName(), Intent.FLAG_ACTIVITY_NEW_TASK);
        }
    };

    /**
     * Retry clears the list and shows the spinner. It then destroys the sections loader before
     * initLoader, because initLoader with an existing id reuses that loader instead of loading
     * again.
     */
    private final View.OnClickListener mNoConnectionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mListAdapter.changeCursor(null);
            mLoader.setVisibility(View.VISIBLE);
            getLoaderManager().destroyLoader(R.id.sections_loader);
            getLoaderManager().initLoader(R.id.sections_loader, null, SchedulesFragment.this);
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fmt_sections, container, false);
        mLoader = (ProgressBar) view.findViewById(R.id.loader);
        mListView = (ExpandableListView) view.findViewById(android.R.id.list);
        mNoConnectionView = view.findViewById(R.id.placeholder_no_connection);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A missing arguments bundle or a stored 0 falls through to the hosting activity's intent.
        if (getArguments() != null) {
            mScheduleId = getArguments().getInt(Consts.Extra.SCHEDULE_ID_TAG, 0);
        }
        if (mScheduleId == 0) {
            mScheduleId = getActivity().getIntent().getIntExtra(Consts.Extra.SCHEDULE_ID_TAG, -1);
        }
        // The activity's grid column count fixes how many tiles each child row holds.
        mListAdapter = new SectionAdapter(getActivity().getApplicationContext(), ((BaseActivity) getActivity()).getGridColumnNumber(), mItemClickListener);
        mListView.setAdapter(mListAdapter);
        if (savedInstanceState != null) {
            mExpandedGroup = savedInstanceState.getInt(LIST_EXPAND_STATE, 0);
        }
        // Starts the chain; the next two loaders are started from onLoadFinished.
        getLoaderManager().initLoader(R.id.sections_loader, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        mListView.setOnGroupClickListener(mGroupListener);
    }

    @Override
    public void onPause() {
        mListView.setOnGroupClickListener(null);
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(LIST_EXPAND_STATE, mExpandedGroup);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // An id other than the three known loaders yields null.
        Loader loader = null;

        if (id == R.id.sections_loader) {
            hideNoConnectionPlaceholder();
            mLoader.setVisibility(View.VISIBLE);
            loader = new SectionsLoader(getActivity().getApplicationContext(), mScheduleId,
                    new SectionsHandler(getActivity().getContentResolver(), mScheduleId) {
                        @Override
                        public void onException(URI uri, Exception e) {
                            mLoader.setVisibility(View.GONE);
                            showNoConnectionPlaceholder();
                        }
                    });
        } else if (id == R.id.new_lessons_loader) {
            // Both lesson-list loaders ask only for _id, since onLoadFinished reads just column 0
            // of each row.
            loader = new CursorLoader(getActivity(), SQLiteUtils.getBaseUri(NewLesson.class), new String[]{"_id"}, null, null, null);
        } else if (id == R.id.saved_lessons_loader) {
            loader = new CursorLoader(getActivity(), SQLiteUtils.getBaseUri(SavedLessonInfo.class), new String[]{"_id"}, null, null, null);
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The sections cursor itself is not shown; its arrival only starts the next loader, and
        // the list comes from changeCursor's own query.
        if (loader.getId() == R.id.sections_loader) {
            getLoaderManager().initLoader(R.id.new_lessons_loader, null, this);
        } else if (loader.getId() == R.id.new_lessons_loader) {
            // Clears "new" on every Lesson row, then sets it to 1 for each id in the cursor, so
            // lessons no longer listed lose the flag. Example: cursor ids 3 and 7 leave only
            // lessons 3 and 7 marked new.
            ContentValues empty = new ContentValues();
            empty.putNull("new");
            getActivity().getContentResolver().update(SQLiteUtils.getBaseUri(Lesson.class), empty, null, null);
            ContentValues cv = new ContentValues();
            cv.put("new", "1");
            // On an empty cursor, moveToFirst leaves it after the last row, so the loop runs zero
            // times.
            data.moveToFirst();
            while (!data.isAfterLast()) {
                getActivity().getContentResolver().update(SQLiteUtils.getBaseUri(Lesson.class), cv, "_id=?", new String[]{String.valueOf(data.getInt(0))});
                data.moveToNext();
            }
            getLoaderManager().initLoader(R.id.saved_lessons_loader, null, this);
        } else if (loader.getId() == R.id.saved_lessons_loader) {
            // The same reset-then-mark steps apply to "downloaded", driven by the saved-lesson
            // ids. changeCursor runs only after both flags are written.
            ContentValues empty = new ContentValues();
            empty.putNull("downloaded");
            getActivity().getContentResolver().update(SQLiteUtils.getBaseUri(Lesson.class), empty, null, null);
            ContentValues cv = new ContentValues();
            cv.put("downloaded", "1");
            data.moveToFirst();
            while (!data.isAfterLast()) {
                getActivity().getContentResolver().update(SQLiteUtils.getBaseUri(Lesson.class), cv, "_id=?", new String[]{String.valueOf(data.getInt(0))});
                data.moveToNext();
            }
            changeCursor();
        }
    }

    private void changeCursor() {
        // Queries the sections of mScheduleId straight from the content resolver and hands the
        // cursor to the adapter in place of the previous one.
        Cursor data = getActivity().getContentResolver().query(SQLiteUtils.getBaseUri(Section.class),
                null, "schedule_id=?", new String[]{Integer.toString(mScheduleId)}, null);
        mListAdapter.changeCursor(data);
        mLoader.setVisibility(View.GONE);
        // The saved group is expanded and scrolled to only when at least one section exists.
        if (data.moveToFirst()) {
            mListView.expandGroup(mExpandedGroup);
            mListView.smoothScrollToPosition(mExpandedGroup);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mListAdapter.changeCursor(null);
    }

    public void showNoConnectionPlaceholder() {
        // Inside SectionsActivity the placeholder is this fragment's own view. Otherwise the
        // parent fragment is cast to AllLessonsFragment, which shows its own placeholder wired to
        // the same retry listener.
        if (getActivity() instanceof SectionsActivity) {
            mNoConnectionView.setVisibility(View.VISIBLE);
            mNoConnectionView.setOnClickListener(mNoConnectionClickListener);
        } else {
            ((AllLessonsFragment) getParentFragment()).showNoConnectionPlaceholder(mNoConnectionClickListener);
        }
    }

    public void hideNoConnectionPlaceholder() {
        if (getActivity() instanceof SectionsActivity) {
            mNoConnectionView.setVisibility(View.GONE);
            mNoConnectionView.setOnClickListener(null);
        } else {
            ((AllLessonsFragment) getParentFragment()).hideNoConnectionPlaceholder();
        }
    }

    /**
     * Groups are section rows, and each child is one row of up to mColumnNumber lesson tiles, so a
     * section with N lessons has ceil(N / columns) children.
     */
    private static class SectionAdapter extends CursorTreeAdapter {

        private final ContentResolver mContentResolver;

        private final SQLiteDAOFactory mDAOFactory;

        private final int mColumnNumber;

        private final View.OnClickListener mItemClickListener;

        public SectionAdapter(Context context, int columnNumber, View.OnClickListener itemClickListener) {
            super(null, context);
            mContentResolver = context.getContentResolver();
            mDAOFactory = new CachedSQLiteDAOFactory(mContentResolver);
            mColumnNumber = columnNumber;
            mItemClickListener = itemClickListener;
        }

        @Override
        protected Cursor getChildrenCursor(Cursor groupCursor) {
            // The children cursor holds every lesson of the section, one cursor row per lesson
            // rather than per displayed row; bindChildView maps display rows onto it.
            Section section = mDAOFactory.getInstance(groupCursor, Section.class);
            return mContentResolver.query(SQLiteUtils.getBaseUri(Lesson.class), null,
                    "section_id= ?", new String[]{Integer.toString(section.getRowId())}, null);
        }

        @Override
        protected View newGroupView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent) {
            return new SectionListItem(context);
        }

        @Override
        protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
            ((SectionListItem) view).setSection(mDAOFactory.getInstance(cursor, Section.class));
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            int result = 0;
            // Counts the section's lessons with a COUNT query and divides by the column count,
            // rounding up. Example: 7 lessons in 3 columns gives ceil(7/3) = 3 rows.
            Cursor cursor = mContentResolver.query(SQLiteUtils.getBaseUri(Lesson.class),
                    new String[]{"COUNT(_id)"},
                    "section_id= ?",
                    new String[]{Long.toString(getGroupId(groupPosition))},
                    null);
            try {
                if (cursor.moveToFirst()) {
                    result = (int) Math.ceil((double) cursor.getInt(0) / mColumnNumber);
                }
            } finally {
                // Closed in finally, so the count cursor is released even if reading it throws.
                cursor.close();
            }

            return result;
        }

        @Override
        protected View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent) {
            // Each child view gets exactly mColumnNumber tiles and is reused across binds;
            // bindChildView hides the ones a short row doesn't fill.
            ContainerItem item = new ContainerItem(context);
            for (int i = 0; i < mColumnNumber; i++) {
                LessonFragment.LessonListItem subItem = new LessonFragment.LessonListItem(context, mColumnNumber);
                item.append(subItem);
            }
            return item;
        }

        @Override
        protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {

            ContainerItem listItem = (ContainerItem) view;

            // The adapter positions the cursor at the child row index, and multiplying by the
            // column count gives that row's first lesson. Example: with 3 columns, row 2 covers
            // lessons 6, 7 and 8.
            int startPosition = cursor.getPosition() * mColumnNumber;

            for (int i = 0; i < mColumnNumber; i++) {
                // Each tile is made visible first, since a reused view may still have one hidden
                // from an earlier short row.
                listItem.get(i).setVisibility(View.VISIBLE);

                // Example: 7 lessons in 3 columns puts index 8 of row 2 past the last index 6.
                // That tile becomes INVISIBLE, so it still holds its column's space.
                if (startPosition + i > cursor.getCount() - 1) {
                    // Не хватает элементов для заполнения экрана, скрываем элементы, которые не используются.
                    listItem.get(i).setVisibility(View.INVISIBLE);
                    continue;
                } else {
                    // The same cursor the adapter passed in is moved to each lesson of the row in
                    // turn.
                    cursor.moveToPosition(startPosition + i);

                    LessonFragment.LessonListItem lessonListItem = (LessonFragment.LessonListItem) listItem.get(i);
                    Lesson lesson = mDAOFactory.getInstance(cursor, Lesson.class);

                    lessonListItem.setLesson(lesson);
                    // Clearing the image before setting the new URL keeps a reused tile from
                    // keeping the previous lesson's picture.
                    lessonListItem.setImageDrawable(null);
                    lessonListItem.setPosition(startPosition + i, false);

                    lessonListItem.setOnClickListener(mItemClickListener);
                    lessonListItem.setImageUrl(ApiConfig.getSmallPreviewUrl(context, lesson.getUid()));
                }
            }

        }

        @Override
        public long getGroupId(int groupPosition) {
            // Group ids are section row ids, which getChildrenCount uses to count lessons; the id
            // is -1 when no group cursor exists at that position.
            Cursor cursor = getGroup(groupPosition);

            return cursor == null ? -1 : mDAOFactory.getInstance(cursor, Section.class).getRowId();
        }

    }

    /**
     * Group header view: inflates list_group into itself and hides its left drawable.
     */
    public static class SectionListItem extends LinearLayout {

        private final TextView mTitle;

        public SectionListItem(Context context) {
            super(context);
            LayoutInflater.from(context).inflate(R.layout.list_group, this);
            mTitle = (TextView) findViewById(R.id.title);
            findViewById(R.id.drawable_left).setVisibility(GONE);
        }

        public void setSection(Section section) {
            // Section names are trimmed and parsed as HTML, so markup in a name is rendered rather
            // than shown as text.
            mTitle.setText(Html.fromHtml(section.getName().trim()));
        }

    }
}
