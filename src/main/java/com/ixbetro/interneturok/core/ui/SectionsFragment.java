/*
 * Shows the sections of one schedule as an expandable list, where each section's lessons are laid
 * out in rows of several columns. The schedule id comes from the fragment arguments, or from the
 * host activity's intent if the arguments give 0. The id feeds a SectionsLoader, whose handler
 * shows a no-connection placeholder when the request fails. A tap on that placeholder clears the
 * list and rebuilds the loader. Only one section is kept expanded at a time, and its index
 * survives recreation through the saved state and is expanded again each time a non-empty cursor
 * arrives.
 */
package com.ixbetro.interneturok.core.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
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
import com.ixbetro.interneturok.core.sqlite.Section;

import java.net.URI;

/**
 * Фрагмент со списом разделов(<b>sections</b>) расписания(<b>schedule</b>)
 */
public class SectionsFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Bundle key under which mExpandedGroup is saved and restored.
     */
    private static final String LIST_EXPAND_STATE = "SectionsFragment_LIST_EXPAND_STATE";

    //Адаптер списка уроков
    private CursorTreeAdapter mListAdapter;
    //виджет списка
    private ExpandableListView mListView;
    //прогресс
    private ProgressBar mLoader;
    //индекс раскрытой группы
    private int mExpandedGroup;

    /** UID расписания по которому отображаются разделы */
    private int mScheduleId;

    /**
     * Tapping a collapsed group collapses the others, expands it and returns true, so the list's
     * own toggle is skipped. Tapping the expanded group returns false, so the list collapses it
     * itself, and mExpandedGroup keeps its old index.
     */
    private final ExpandableListView.OnGroupClickListener mGroupListener = new ExpandableListView.OnGroupClickListener() {
        @Override
        public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
            boolean handled = false;

            //раскрываем на нажатую группу
            if (!parent.isGroupExpanded(groupPosition)) {
                for (int i = 0; i < parent.getCount(); i++)
                    parent.collapseGroup(i);
                parent.expandGroup(groupPosition);
                mExpandedGroup = groupPosition;

                handled = true;
            }

            return handled;
        }
    };

    /**
     * Set only on the lesson cells in bindChildView, so the clicked view is always a
     * LessonListItem.
     */
    private final View.OnClickListener mItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LessonFragment.LessonListItem item = (LessonFragment.LessonListItem) v;
            startLessonActivity(item.getUid(),item.getTitle(),item.getLesson().getClass().getName(),
                    Intent.FLAG_ACTIVITY_NEW_TASK);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fmt_sections, container, false);

        mLoader = (ProgressBar) v.findViewById(R.id.loader);
        mListView = (ExpandableListView) v.findViewById(android.R.id.list);

        mNoConnectionView = v.findViewById(R.id.placeholder_no_connection);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Arguments win. A missing key or a value of 0 falls through to the intent extra, and that
        // gives -1 if it is absent too.
        if (getArguments()!=null)mScheduleId = getArguments().getInt(Consts.Extra.SCHEDULE_ID_TAG, 0);
        if (mScheduleId == 0) mScheduleId = getActivity().getIntent().getIntExtra(Consts.Extra.SCHEDULE_ID_TAG, -1);
        // The host must be a BaseActivity. Its column count fixes how many lessons each child row
        // holds.
        mListAdapter = new SectionAdapter(getActivity().getApplicationContext(),
                ((BaseActivity)getActivity()).getGridColumnNumber(), mItemClickListener);
        mListView.setAdapter(mListAdapter);
        // Restored before the loader starts, so onLoadFinished expands the saved group rather than
        // group 0.
        if (savedInstanceState != null)
            mExpandedGroup = savedInstanceState.getInt(LIST_EXPAND_STATE, 0);
        getLoaderManager().initLoader(R.id.sections_loader, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The group listener is attached only while resumed and removed again in onPause.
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
        // Each new load, including a retry, first hides the placeholder and shows the progress
        // bar.
        hideNoConnectionPlaceholder();
        mLoader.setVisibility(View.VISIBLE);
        return new SectionsLoader(getActivity().getApplicationContext(),mScheduleId,
                new SectionsHandler(getActivity().getContentResolver(), mScheduleId) {
                        @Override
                        public void onException(URI uri, Exception e) {
                            mLoader.setVisibility(View.GONE);
                            showNoConnectionPlaceholder();
                        }
                    }
        );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // changeCursor closes the previous cursor. The progress is hidden even for an empty
        // result.
        mListAdapter.changeCursor(data);
        mLoader.setVisibility(View.GONE);
        // The group is expanded only when there is at least one section. With no saved state
        // mExpandedGroup is 0, so the first section opens.
        if (data.moveToFirst()) {
            mListView.expandGroup(mExpandedGroup);
            mListView.smoothScrollToPosition(mExpandedGroup);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mListAdapter.changeCursor(null);
    }

    /**
     * Простой адаптер списка основанный на {@link CursorTreeAdapter}
     */
    private static class SectionAdapter extends CursorTreeAdapter {

        /**
         * Each group is one section row. Each child is one row of mColumnNumber lesson cells cut
         * from the section's lesson cursor.
         */
        private final ContentResolver mContentResolver;
        private final SQLiteDAOFactory mDAOFactory;
        private final int mColumnNumber;
        private final View.OnClickListener mItemClickListener;

        public SectionAdapter(Context context, int colNumber, View.OnClickListener listener) {
            super(null, context);
            mContentResolver = context.getContentResolver();
            mDAOFactory = new CachedSQLiteDAOFactory(mContentResolver);
            mColumnNumber = colNumber;
            mItemClickListener = listener;
        }

        @Override
        protected Cursor getChildrenCursor(Cursor groupCursor) {

            // The lesson cursor is filtered by the section's row id, the same value getGroupId
            // returns, so these rows match what getChildrenCount counts.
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
            ((SectionListItem)view).setSection(mDAOFactory.getInstance(cursor, Section.class));
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Counts the section's lessons and turns the count into rows of mColumnNumber cells,
            // rounding up. For example, 7 lessons in 3 columns give ceil(7/3) = 3 rows. The result
            // is 0 if the count row is missing.
            Cursor childCursor = mContentResolver.query(SQLiteUtils.getBaseUri(Lesson.class),
                    new String[]{"COUNT(_id)"},
                    "section_id= ?",
                    new String[]{Long.toString(getGroupId(groupPosition))},
                    null);
            try {
                if (childCursor.moveToFirst())
                    return (int) Math.ceil(((double)childCursor.getInt(0))/mColumnNumber);
            }finally {
                childCursor.close();
            }
            return 0;
        }

        @Override
        protected View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent) {
            // Every child row is built with exactly mColumnNumber cells. Unused cells are hidden
            // in bindChildView rather than removed.
            ContainerItem containerItem = new ContainerItem(context);
            LessonFragment.LessonListItem lessonItem;
            for(int i=0;i<mColumnNumber;i++){
                lessonItem = new LessonFragment.LessonListItem(context, mColumnNumber);
                containerItem.append(lessonItem);
            }
            return containerItem;
        }

        @Override
        protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
            ContainerItem container = (ContainerItem) view;
            // The cursor's position is the row index, and the cursor holds every lesson of the
            // section, so the row starts at the lesson at row × columns. For example, row 2 with 3
            // columns covers lessons 6 to 8. With 7 lessons, cells 7 and 8 fall past count − 1 and
            // become INVISIBLE, which keeps the cell widths even.
            int startPosition = cursor.getPosition() * mColumnNumber;
            for(int i=0;i<mColumnNumber;i++){
                // Cells are reused between rows, so a cell hidden for a short last row must be
                // made visible again.
                container.get(i).setVisibility(View.VISIBLE);
                // Если идекс текущего уроке больше, чем количество уроков - 1 - скрываем Item, тк значит уроков больше нет
                if (startPosition+i>cursor.getCount()-1){
                    container.get(i).setVisibility(View.INVISIBLE);
                    continue;
                }
                cursor.moveToPosition(startPosition+i);
                LessonFragment.LessonListItem lessonListItem = (LessonFragment.LessonListItem) container.get(i);
                Lesson lesson = mDAOFactory.getInstance(cursor, Lesson.class);
                lessonListItem.setLesson(lesson);
                // The old image is cleared before the new preview URL is set, so a reused cell
                // does not briefly show another lesson's picture.
                lessonListItem.setImageDrawable(null);
                lessonListItem.setPosition(startPosition+i, false);
                lessonListItem.setOnClickListener(mItemClickListener);
                lessonListItem.setImageUrl(ApiConfig.getSmallPreviewUrl(context, lesson.getUid()));
            }
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Returns the section's row id read through the DAO, or -1 when no group cursor is
            // available.
            Cursor cursor = getGroup(groupPosition);
            return cursor == null ? -1 : mDAOFactory.getInstance(cursor, Section.class).getRowId();
        }
    }

    /**
     * В этом блоке описаны методы для показа/скрытия заглушки об отсутсвии сети
     */

    /** Заглушка, отображающая отсутсвие соединения с инетом */
    private View mNoConnectionView;

    /**
     * Отобразить заглушку об отстутствии соединения с интернетом
     */
    public void showNoConnectionPlaceholder() {
        // In SectionsActivity the fragment's own placeholder view is used. Under any other host
        // the parent fragment must be an AllLessonsFragment, which shows its own placeholder.
        if (getActivity() instanceof SectionsActivity) {
            mNoConnectionView.setVisibility(View.VISIBLE);
            mNoConnectionView.setOnClickListener(mNoConnectionClickListener);
        } else
            ((AllLessonsFragment) getParentFragment()).showNoConnectionPlaceholder(mNoConnectionClickListener);
    }

    /**
     * Скрыть заглушку об отстутствии соединения с интернетом
     */
    public void hideNoConnectionPlaceholder() {
        if (getActivity() instanceof SectionsActivity) {
            mNoConnectionView.setVisibility(View.GONE);
            mNoConnectionView.setOnClickListener(null);
        } else
            ((AllLessonsFragment) getParentFragment()).hideNoConnectionPlaceholder();
    }

    /** Действие для реакции на нажатие заглушки с отсутствием соединения с интернетом */
    private final View.OnClickListener mNoConnectionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The loader is destroyed before it is started again, because initLoader would
            // otherwise reuse the existing loader. Destroying it forces onCreateLoader to run,
            // which builds a new SectionsLoader and hides the placeholder.
            mListAdapter.changeCursor(null);
            mLoader.setVisibility(View.VISIBLE);
            getLoaderManager().destroyLoader(R.id.sections_loader);
            getLoaderManager().initLoader(R.id.sections_loader, null, SectionsFragment.this);
        }
    };

    public static class SectionListItem extends LinearLayout{
        /** Текст элемента */
        private final TextView mTitle;

        public SectionListItem(Context context) {
            super(context);
            // Inflates the shared group layout into this view and hides its left drawable.
            LayoutInflater.from(context).inflate(R.layout.list_group, this);
            mTitle = (TextView) findViewById(R.id.title);
            findViewById(R.id.drawable_left).setVisibility(GONE);
        }

        public void setSection(Section section) {
            // The section name is trimmed and then rendered as HTML, so markup in the name is
            // shown as formatting.
            mTitle.setText(Html.fromHtml(section.getName().trim()));
        }
    }
}
