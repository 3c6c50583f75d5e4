/*
 * Shows saved lessons in an expandable list whose groups are saved schedules and whose child rows
 * are grids of several lesson cells. Cursor loaders drive the screen: once the schedules load,
 * they feed the adapter, and that then starts a loader that sets "new" flags. The saved-lessons
 * loader collects ids for an update-check loader. A Handler-posted runnable polls the on-disk size
 * of downloading lessons about once a second to draw progress; downloader callbacks, scroll
 * idling, resume and loading restart it, and pause stops it. Clicks open a lesson or offer to
 * update it, while a long click enters an action mode that selects finished lessons by uid and
 * deletes them after a confirmation dialog.
 */
package com.ixbetro.interneturok.core.ui;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorTreeAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.jaltatra.dk.log.Logger;
import com.jaltatra.dk.sqlite.SQLiteUtils;
import com.jaltatra.dk.sqlite.dao.SQLiteDAOFactory;
import com.jaltatra.dk.utils.Android;
import com.jaltatra.dk.view.ViewCompat;
import com.ixbetro.interneturok.core.Consts;
import com.ixbetro.interneturok.core.R;
import com.ixbetro.interneturok.core.api.ApiConfig;
import com.ixbetro.interneturok.core.api.loader.UpdateLessonLoader;
import com.ixbetro.interneturok.core.service.BaseIntentHandler;
import com.ixbetro.interneturok.core.service.LessonDownloader;
import com.ixbetro.interneturok.core.service.ServiceCallbackListener;
import com.ixbetro.interneturok.core.service.ServiceUtils;
import com.ixbetro.interneturok.core.sqlite.LessonInfo;
import com.ixbetro.interneturok.core.sqlite.NewLesson;
import com.ixbetro.interneturok.core.sqlite.SavedLessonInfo;
import com.ixbetro.interneturok.core.sqlite.SavedSchedule;
import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Acts as the callback for every loader it starts, so onCreateLoader and onLoadFinished branch on
 * the loader id, and each id is handled in its own branch.
 */
public class SavedLessonsFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Key under which the lesson travels in the update dialog's extras, so onActivityResult can
     * read it back.
     */
    private static final String EXTRA_LESSON = "lesson";
    /**
     * Scale of the cell progress bars; updateListItemProgress maps the downloaded fraction onto
     * 0..PROGRESS_MAX.
     */
    private static final int PROGRESS_MAX = 100;
    /**
     * Delay in milliseconds between progress polls, and before the first poll after resume or
     * loading.
     */
    private static final int UPDATE_DELAY = 1000;
    /**
     * Request code that onActivityResult uses to recognise the answer to the delete confirmation.
     */
    private static final int DELETE_REQUEST_CODE = 7900;
    /**
     * Request code that onActivityResult uses to recognise the answer to the update-or-open
     * dialog.
     */
    private static final int UPDATE_REQUEST_CODE = 7901;
    /**
     * Bundle key for the saved lesson ids that updateNeedUpdateStatus hands to the lastmod loader.
     */
    private static final String EXTRA_IDS = "savedIds";

    private SubjectAdapter mLessonAdapter;
    private ExpandableListView mLessonList;

    private ProgressBar mLoader;
    private TextView mNoData;

    /**
     * Last scroll state reported to mListScrollListener; onScroll compares against it to tell real
     * scrolling from idle callbacks.
     */
    private int mScrollState;
    /**
     * Set by onScroll when it fires during a non-idle state, and reset after each state change.
     */
    private boolean mWasScroll;

    /**
     * VIEW opens lessons on click; the long-click listener switches to MULTIPLE_SELECT and
     * onDestroyActionMode switches back.
     */
    private ClickMode mClickMode = ClickMode.VIEW;

    private enum ClickMode {
        VIEW, MULTIPLE_SELECT
    }

    /**
     * Assigned in onCreateActionMode and used by the click listener to retitle the bar; it is null
     * before the first long click and after a confirmed deletion.
     */
    private ActionMode mCurrentActionMode;

    private final ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            // Menu inflater comes from the Sherlock activity because the action mode is the
            // ActionBarSherlock variant.
            MenuInflater inflater = getSherlockActivity().
                    getSupportMenuInflater();

            inflater.inflate(R.menu.lesson_selection, menu);

            // Stored so the click listener can show the selection count in the mode's title.
            mCurrentActionMode = mode;
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu was not changed after creation.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode,
                                           MenuItem item) {
            final int itemId = item.getItemId();

            // Delete with at least one selected lesson asks for confirmation first; any other
            // item, or delete with an empty selection, just ends the mode.
            if (itemId == R.id.delete_entry && mLessonAdapter.getSelectionCount() > 0) {
                showConfirmDeletionDilaog();
            } else {
                mode.finish();
            }
            // The deletion itself waits for the dialog answer in onActivityResult, so the mode
            // stays open here.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs however the mode ends (back, another item, or finish after deletion), so
            // selection and click mode are always reset together.
            mClickMode = ClickMode.VIEW;
            mLessonAdapter.clearSelection();
        }
    };

    /**
     * Handler bound to the looper of the thread that constructs the fragment; the runnable touches
     * list views, so it runs there.
     */
    private final Handler mFileUpdateHandler = new Handler();
    private final Runnable mFileUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            // Removing pending copies first keeps the several posting sources (resume, load
            // finish, scroll, service callback) from stacking up parallel polling chains.
            mFileUpdateHandler.removeCallbacks(this);

            boolean startMore = false;
            // Only views currently attached to the list are scanned; views that are not
            // ContainerItem rows are skipped.
            for (int i = 0; i < mLessonList.getChildCount(); i++) {
                View v = mLessonList.getChildAt(i);
                if (v instanceof ContainerItem) {

                    ContainerItem container = (ContainerItem) v;

                    // Column count comes from the same activity call that sized the adapter, so j
                    // covers exactly the cells each row holds.
                    for (int j = 0; j < ((BaseActivity) getActivity()).getGridColumnNumber(); j++) {
                        if (updateListItemProgress((SavedLessonItem) container.get(j))) {
                            startMore = true;
                        }
                    }
                }
            }
            // keep polling while any visible lesson is still downloading
            if (startMore) {
                mFileUpdateHandler.postDelayed(mFileUpdateRunnable, UPDATE_DELAY);
            }
        }
    };

    /**
     * Registered in onResume and removed in onPause, so progress events only restart polling while
     * the fragment is resumed.
     */
    private final ServiceCallbackListener mServiceListener = new ServiceCallbackListener() {

        @Override
        public void onResult(int requestId, Intent requestIntent, int resultCode, Bundle data) {
            switch (resultCode) {
                case BaseIntentHandler.RESULT_PROGRESS:
                    // Only RESULT_PROGRESS from the downloader restarts progress polling; other
                    // codes are ignored.
                    mFileUpdateHandler.post(mFileUpdateRunnable);
                    break;
            }
        }
    };

    /**
     * Pauses progress polling while the list moves and restarts it when the list settles.
     */
    private final AbsListView.OnScrollListener mListScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Each state change cancels the pending poll, so no cell updates run mid-scroll.
            mFileUpdateHandler.removeCallbacks(mFileUpdateRunnable);

            mScrollState = scrollState;

            // Polling restarts on idle, or on a state change that had no scroll callback in
            // between, such as a touch that never moved the list.
            if (mScrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                    || !mWasScroll) {
                mFileUpdateHandler.post(mFileUpdateRunnable);
            }
            mWasScroll = false;
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {

            // isEnd compares the first visible index with the last possible one; for example, 20
            // items with 5 visible gives isEnd when firstVisibleItem is 15.
            boolean isTop = (firstVisibleItem == 0);
            boolean isEnd = (firstVisibleItem == (totalItemCount - visibleItemCount));

            // Records whether this scroll callback happened during active scrolling, read by the
            // next onScrollStateChanged.
            mWasScroll = (mScrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE);

            // Before Honeycomb, reaching the top or end while scrolling is treated as idle and
            // onScrollStateChanged is called directly, which restarts polling.
            if (!Android.HONEYCOMB_OR_HIGHER
                    && mScrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                    && (isTop || isEnd)) {
                mScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
                onScrollStateChanged(view, mScrollState);
            }
        }
    };

    /**
     * Shared by every lesson cell; the cell itself carries the lesson it shows, set in
     * bindChildView.
     */
    private final View.OnClickListener mClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            SavedLessonItem lessonListItem = (SavedLessonItem) v;

            switch (mClickMode) {
                case VIEW:
                    // A lesson that needs an update asks first through the dialog; otherwise it
                    // opens by uid.
                    if (lessonListItem.getLesson().updateNeeded()) {
                        showUpdateDialog(lessonListItem.getLesson());
                    } else {
                        startLessonActivity(lessonListItem.getLesson().getUid(),
                                lessonListItem.getLesson().getName());
                    }
                    break;
                case MULTIPLE_SELECT:
                    // Selection is keyed by lesson uid. Only an unselected FINISHED lesson gets
                    // added; clicking a selected one, or one not finished, removes it, which does
                    // nothing when it was never selected.
                    boolean checked = mLessonAdapter.isPositionChecked(lessonListItem.getLesson().getUid());
                    if (!checked && lessonListItem.getLesson().getDownloadStatus() ==
                            LessonInfo.DownloadStatus.FINISHED) {
                        mLessonAdapter.setNewSelection(lessonListItem.getLesson().getUid(),
                                lessonListItem.getLesson());
                    } else {
                        mLessonAdapter.removeSelection(lessonListItem.getLesson().getUid());
                    }

                    // The plural string gets the count both for choosing the form and as its
                    // argument; this relies on mCurrentActionMode having been set by
                    // onCreateActionMode.
                    String title = getResources()
                            .getQuantityString(R.plurals.action_mode_delete_ttl,
                                    mLessonAdapter.getSelectionCount(), mLessonAdapter
                                            .getSelectionCount());
                    mCurrentActionMode.setTitle(title);
                    break;
            }
        }
    };

    /**
     * Assigned to every lesson cell in bindChildView.
     */
    private final View.OnLongClickListener mItemLongClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            getSherlockActivity().startActionMode(mActionModeCallback);
            mClickMode = ClickMode.MULTIPLE_SELECT;
            // Returning false leaves the long press unconsumed, so the click that follows on
            // release runs in MULTIPLE_SELECT mode and selects the pressed lesson.
            return false;
        }
    };

    /**
     * The answer arrives in onActivityResult under DELETE_REQUEST_CODE.
     */
    private void showConfirmDeletionDilaog() {
        showMessageDialog(DELETE_REQUEST_CODE, getString(R.string.dialog_msg_delete_question),
                getString(R.string.dialog_delete));
    }

    private void showUpdateDialog(LessonInfo lessonInfo) {
        // The lesson is parcelled into the dialog extras so the result can say which lesson to
        // update or open.
        Bundle extras = new Bundle();
        extras.putParcelable(EXTRA_LESSON, lessonInfo);
        showMessageDialog(UPDATE_REQUEST_CODE, getString(R.string.dialog_msg_update_question),
                getString(R.string.dialog_update),
                getString(R.string.dialog_open),
                extras);
    }

    /**
     * Handles both dialogs: OK on delete removes the selection; for the update dialog, OK updates
     * and NEUTRAL opens the lesson.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case DELETE_REQUEST_CODE:
                // Any answer other than OK leaves the action mode and its selection as they were.
                if (resultCode == Consts.DialogResult.OK) {
                    deleteSavedLessons();
                    // Finishing the mode triggers onDestroyActionMode, which clears the adapter
                    // selection after the deletions ran.
                    mCurrentActionMode.finish();
                    mCurrentActionMode = null;
                }
                break;
            case UPDATE_REQUEST_CODE:
                // The lesson is read before the result code is checked, so this branch expects a
                // non-null data intent whatever the answer.
                LessonInfo lessonInfo = data.getExtras().getBundle(Consts.Extra.BUNDLE).getParcelable(EXTRA_LESSON);

                if (resultCode == Consts.DialogResult.OK) {
                    updateLesson(lessonInfo);
                } else if (resultCode == Consts.DialogResult.NEUTRAL) {
                    startLessonActivity(lessonInfo.getRowId(), lessonInfo.getName());
                }
                break;
        }
    }

    /**
     * For each selected uid, logs an analytics event with subject, class and name taken from the
     * stored LessonInfo, then removes the lesson through ServiceUtils.
     */
    private void deleteSavedLessons() {
        Set<Integer> selection = mLessonAdapter.getCurrentCheckedPosition();
        for (int uid : selection) {
            Map<String, String> eventInfo = new HashMap<String, String>();

            // The stored LessonInfo, not the cursor, supplies event data, so this works even if
            // the row has since changed.
            LessonInfo lesson = mLessonAdapter.getSelectedLessonByPosition(uid);
            eventInfo.put(getString(R.string.event_arg_subject), lesson.getSubjectName());
            eventInfo.put(getString(R.string.event_arg_class), String.valueOf(lesson.getScheduleClass()));
            eventInfo.put(getString(R.string.event_arg_name), lesson.getName());

            FlurryAgent.logEvent(getString(R.string.event_delete_lesson), eventInfo);

            ServiceUtils.removeLesson(getActivity().getContentResolver(), uid);
        }
    }

    /**
     * Delegates to the downloader singleton; its RESULT_PROGRESS callbacks then restart polling in
     * mServiceListener.
     */
    private void updateLesson(LessonInfo lessonInfo) {
        LessonDownloader.INSTANCE.startUpdate(getActivity(), lessonInfo);
    }


    /**
     * Progress is bytes on disk over expected size, times PROGRESS_MAX: 25 MB of a 100 MB file
     * gives 0.25 * 100 = 25. Returns true only for downloading lessons, which keeps the poll
     * alive.
     */
    private boolean updateListItemProgress(SavedLessonItem lessonItem) {
        boolean progressUpdated = false;

        if (lessonItem != null) {
            LessonInfo lesson = lessonItem.getLesson();
            if (lesson != null
                    && lesson.getDownloadStatus() == LessonInfo.DownloadStatus.DOWNLOADING) {
                // File.length() is 0 for a file that does not exist yet, which shows as 0
                // progress.
                File file = new File(lesson.getLocalPath());
                // With a file size of zero the float division yields NaN or infinity, which the
                // int cast turns into 0 or Integer.MAX_VALUE.
                lessonItem.setProgress((int) (((float) file.length()
                        / lesson.getFileSize()) * PROGRESS_MAX));
                progressUpdated = true;
            }
        }
        return progressUpdated;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fmt_saved, container, false);

        mLoader = (ProgressBar) view.findViewById(R.id.loader);
        mNoData = (TextView) view.findViewById(R.id.placeholder_no_data);
        // The shared placeholder view gets this screen's text and icon; onLoadFinished decides
        // when it is visible.
        mNoData.setText(getString(R.string.placeholder_no_saved));
        mNoData.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_no_saved, 0, 0);
        mLessonList = (ExpandableListView) view.findViewById(android.R.id.list);
        // No arrow indicator, since groups cannot be collapsed (see onResume).
        mLessonList.setGroupIndicator(null);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter needs the activity for its content resolver and column count, so it is built
        // here rather than in onCreateView.
        mLessonAdapter = new SubjectAdapter(getActivity(), ((BaseActivity) getActivity())
                .getGridColumnNumber(), mClickListener, mItemLongClickListener);
        mLessonList.setAdapter(mLessonAdapter);

        // Only these two loaders start here; the new-lessons loader waits for the schedules, and
        // the lastmod loader waits for the saved lesson ids.
        getLoaderManager().initLoader(R.id.schedules_loader, null, this);
        getLoaderManager().initLoader(R.id.lessons_loader, null, this);

    }

    @Override
    public void onResume() {
        super.onResume();

        // Paired with the removal in onPause.
        LessonDownloader.INSTANCE.addCallbackListener(mServiceListener);

        // Consuming every group click keeps groups from collapsing; onLoadFinished expands them
        // all.
        mLessonList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });

        mLessonList.setOnScrollListener(mListScrollListener);

        // First poll one second after resume; the runnable reschedules itself while downloads are
        // visible.
        mFileUpdateHandler.postDelayed(mFileUpdateRunnable, UPDATE_DELAY);
    }

    @Override
    public void onPause() {
        // Undoes everything onResume set up, so no callbacks or polls reach the views while
        // paused.
        mLessonList.setOnGroupClickListener(null);
        mLessonList.setOnScrollListener(null);
        LessonDownloader.INSTANCE.removeCallbackListener(mServiceListener);
        mFileUpdateHandler.removeCallbacks(mFileUpdateRunnable);
        super.onPause();
    }

    /**
     * Returns null for an id it does not know.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
        Loader<Cursor> loader = null;
        if (loaderId == R.id.schedules_loader) {
            // Only the schedules load shows the spinner and hides the placeholder; the other
            // loaders run silently.
            mLoader.setVisibility(View.VISIBLE);
            mNoData.setVisibility(View.GONE);
            loader = new CursorLoader(getActivity(), SQLiteUtils.getBaseUri(SavedSchedule.class),
                    null, null, null, null);
        } else if (loaderId == R.id.new_lessons_loader) {
            // Only _id is projected because updateNewStatus reads just column 0.
            loader = new CursorLoader(getActivity(), SQLiteUtils.getBaseUri(NewLesson.class),
                    new String[]{"_id"}, null, null, null);
        } else if (loaderId == R.id.lessons_loader) {
            // Only _id is needed to build the id list for the update check.
            loader = new CursorLoader(getActivity(), SQLiteUtils.getBaseUri(SavedLessonInfo.class),
                    new String[]{"_id"}, null, null, null);
        } else if (loaderId == R.id.lastmod_loader) {
            // The bundle is required here; only updateNeedUpdateStatus starts this loader, and it
            // always passes the ids.
            List<Integer> ids = bundle.getIntegerArrayList(EXTRA_IDS);
            loader = new UpdateLessonLoader(getActivity(), ids);
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        if (loader.getId() == R.id.schedules_loader) {
            mLoader.setVisibility(View.GONE);

            // moveToFirst returns false on an empty cursor, which shows the no-saved-lessons
            // placeholder.
            mNoData.setVisibility(data.moveToFirst() ? View.GONE : View.VISIBLE);

            mLessonAdapter.changeCursor(data);

            int count = mLessonAdapter.getGroupCount();
            // Groups are expanded after each load because group clicks are blocked and there is no
            // other way to open them.
            for (int position = 0; position < count; position++)
                mLessonList.expandGroup(position);

            // Polling restarts after loading so freshly bound downloading cells get progress.
            mFileUpdateHandler.postDelayed(mFileUpdateRunnable, UPDATE_DELAY);

            // initLoader reuses an existing loader, so repeat schedule loads do not create a
            // second new-lessons loader.
            getLoaderManager().initLoader(R.id.new_lessons_loader, null, SavedLessonsFragment.this);

        } else if (loader.getId() == R.id.new_lessons_loader) {
            // Copies the new-lessons ids into the "new" column of saved lessons.
            updateNewStatus(data);
        } else if (loader.getId() == R.id.lessons_loader) {
            // Starts the update check for the saved lesson ids.
            updateNeedUpdateStatus(data);
        }
    }

    /**
     * Clears "new" on every saved lesson, then sets it to 1 for each id in the cursor, one update
     * per id through the content resolver.
     */
    private void updateNewStatus(Cursor newLessonsCursor) {
        ContentValues emptyNew = new ContentValues();
        emptyNew.putNull("new");
        getActivity().getContentResolver().update(SQLiteUtils.getBaseUri(SavedLessonInfo.class),
                emptyNew, null, null);

        ContentValues isNew = new ContentValues();
        isNew.put("new", 1);
        // On an empty cursor isAfterLast is true at once, so every flag stays null.
        newLessonsCursor.moveToFirst();
        while (!newLessonsCursor.isAfterLast()) {
            getActivity().getContentResolver().update(SQLiteUtils.getBaseUri(SavedLessonInfo.class),
                    isNew, "_id=?",
                    new String[]{String.valueOf(newLessonsCursor.getInt(0))});
            newLessonsCursor.moveToNext();
        }
    }

    private void updateNeedUpdateStatus(Cursor savedLessonsCursor) {
        // With no saved lessons the lastmod loader is never started.
        if (savedLessonsCursor.getCount() != 0) {
            ArrayList<Integer> lessonIds = new ArrayList<Integer>(savedLessonsCursor.getCount());
            savedLessonsCursor.moveToFirst();
            while (!savedLessonsCursor.isAfterLast()) {
                lessonIds.add(savedLessonsCursor.getInt(0));
                savedLessonsCursor.moveToNext();
            }

            Bundle ids = new Bundle();
            ids.putIntegerArrayList(EXTRA_IDS, lessonIds);
            // If the lastmod loader already exists, initLoader keeps it and ignores this bundle,
            // so later id lists are not passed on.
            getLoaderManager().initLoader(R.id.lastmod_loader, ids, this);
        }
    }

    /**
     * Any loader reset clears the adapter's group cursor, whichever loader it was.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mLessonAdapter.changeCursor(null);
    }

    /**
     * Groups are saved-schedule rows; each group's child cursor holds its lessons, but the list
     * shows them as rows of mColumnsNumber cells.
     */
    private static class SubjectAdapter extends CursorTreeAdapter {

        private final LayoutInflater mInflater;
        private final int mColumnsNumber;

        private final ContentResolver mDatabase;
        private final SQLiteDAOFactory mModelFactory;

        /**
         * Keyed by lesson uid; values are kept for the analytics data used on deletion.
         * clearSelection replaces the map instead of emptying it.
         */
        private HashMap<Integer, LessonInfo> mSelection;

        private final View.OnClickListener mItemClickListener;

        private final View.OnLongClickListener mItemLongClickListener;

        public SubjectAdapter(Context context, int columnsNumber,
                              View.OnClickListener itemClickListener,
                              View.OnLongClickListener itemLongClickListener) {
            // Starts without a cursor; onLoadFinished supplies the schedules cursor through
            // changeCursor.
            super(null, context);

            mSelection = new HashMap<Integer, LessonInfo>();
            mDatabase = context.getContentResolver();
            mModelFactory = new SQLiteDAOFactory(mDatabase);
            this.mInflater = LayoutInflater.from(context);
            this.mColumnsNumber = columnsNumber;
            this.mItemClickListener = itemClickListener;
            this.mItemLongClickListener = itemLongClickListener;
        }

        public void setNewSelection(int id, LessonInfo lessonInfo) {
            mSelection.put(id, lessonInfo);
            notifyDataSetChanged();
        }

        /**
         * The argument is the lesson uid used as the key.
         */
        public boolean isPositionChecked(int id) {
            return mSelection.containsKey(id);
        }

        public LessonInfo getSelectedLessonByPosition(int id) {
            return mSelection.get(id);
        }

        public int getSelectionCount() {
            return mSelection.size();
        }

        /**
         * Returns the map's live key set; after clearSelection swaps maps, a set taken earlier
         * still shows the old keys.
         */
        public Set<Integer> getCurrentCheckedPosition() {
            return mSelection.keySet();
        }

        public void removeSelection(int position) {
            mSelection.remove(position);
            notifyDataSetChanged();
        }

        public void clearSelection() {
            mSelection = new HashMap<Integer, LessonInfo>();
            notifyDataSetChanged();
        }

        /**
         * Counts this schedule's lessons with a COUNT query on every call, then converts lessons
         * into grid rows.
         */
        @Override
        public int getChildrenCount(int groupPosition) {
            Cursor cursor = mDatabase.query(SQLiteUtils.getBaseUri(SavedLessonInfo.class),
                    new String[]{"COUNT(_id)"},
                    "schedule_id= ?",
                    new String[]{String.valueOf(getGroupId(groupPosition))}, null);

            cursor.moveToFirst();
            try {
                // each child row holds mColumnsNumber lessons
                return (int) Math.ceil((double) cursor.getInt(0) / mColumnsNumber);

            } finally {
                cursor.close();
            }
        }

        @Override
        public long getGroupId(int groupPosition) {
            Cursor cursor = getGroup(groupPosition);

            // -1 when there is no group cursor for the position.
            return (cursor == null) ? -1 : mModelFactory.getInstance(cursor, SavedSchedule.class).getRowId();
        }

        /**
         * Lets the base class bind the row, then highlights cells whose lesson uid is selected;
         * this must come after binding because setLesson and setPosition reset the checkmarks and
         * background.
         */
        @Override
        public View getChildView(int groupPosition, int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {
            ContainerItem containerItem;

            try {
                containerItem = (ContainerItem) super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
            } catch (IllegalStateException ex) {
                Logger.error(ex);
                Logger.error("Group position: " + groupPosition + " Child position: " + childPosition);
                containerItem = new ContainerItem(parent.getContext());
            }

            for (int i = 0; i < mColumnsNumber; i++) {
                SavedLessonItem lessonView = (SavedLessonItem) containerItem.get(i);
                if (lessonView != null) {
                    LessonInfo lessonInfo = lessonView.getLesson();
                    if (lessonInfo != null) {
                        if (mSelection.get(lessonInfo.getUid()) != null) {
                            lessonView.setChecked();
                        }
                    }
                }
            }
            return containerItem;
        }

        @Override
        protected Cursor getChildrenCursor(Cursor groupCursor) {
            SavedSchedule schedule = mModelFactory.getInstance(groupCursor, SavedSchedule.class);
            return mDatabase.query(SQLiteUtils.getBaseUri(SavedLessonInfo.class), null,
                    "subject_id = ? AND schedule_id = ?",
                    new String[]{Integer.toString(schedule.getSubjectId()),
                            Integer.toString(schedule.getUid())}, null);
        }

        @Override
        protected View newGroupView(Context context, Cursor cursor,
                                    boolean isExpanded, ViewGroup parent) {
            // Inflated without a parent, so the XML root's layout parameters are not applied.
            View view = mInflater.inflate(R.layout.list_group_saved, null);
            view.findViewById(R.id.drawable_left).setVisibility(View.GONE);
            return view;
        }

        @Override
        protected void bindGroupView(View view, Context context,
                                     Cursor cursor, boolean isExpanded) {
            SavedSchedule schedule = mModelFactory.getInstance(cursor, SavedSchedule.class);

            TextView title = (TextView) view.findViewById(R.id.title);
            // Group title is "subject, schedule name".
            title.setText(schedule.getSubjectName() + ", " + schedule.getName());
        }

        @Override
        protected View newChildView(Context context, Cursor cursor,
                                    boolean isLastChild, ViewGroup parent) {
            // Each row is built once with mColumnsNumber cells; bindChildView rebinds them when
            // the row is reused.
            ContainerItem item = new ContainerItem(context);

            for (int i = 0; i < mColumnsNumber; i++) {
                SavedLessonItem subItem = new SavedLessonItem(context, mColumnsNumber);
                item.append(subItem);
            }
            return item;
        }

        @Override
        protected void bindChildView(View view, Context context, Cursor cursor,
                                     boolean isLastChild) {
            ContainerItem listItem = (ContainerItem) view;

            // Each child row shows mColumnsNumber lessons, so row r starts at lesson r * columns.
            // With 3 columns and 7 lessons, row 2 starts at 6: cell 0 shows lesson 6, cells 1 and 2
            // are hidden.
            int position = cursor.getPosition() * mColumnsNumber;
            for (int i = 0; i < mColumnsNumber; i++) {
                // Cells are made visible again first because a reused row may have hidden cells
                // from a shorter last row.
                listItem.get(i).setVisibility(View.VISIBLE);
                if ((position + i) > cursor.getCount() - 1) {
                    // INVISIBLE rather than GONE keeps the remaining cells at their column widths.
                    listItem.get(i).setVisibility(View.INVISIBLE);
                    continue;
                }
                // Moves the shared child cursor off the row position; getPosition was read before
                // the loop for that reason.
                cursor.moveToPosition(position + i);
                SavedLessonItem lessonListItem = (SavedLessonItem) listItem.get(i);

                SavedLessonInfo lesson = mModelFactory.getInstance(cursor, SavedLessonInfo.class);
                lessonListItem.setLesson(lesson);
                // Passes the lesson index so the cell can pick the background for its row.
                lessonListItem.setPosition(position + i);
                lessonListItem.setOnClickListener(mItemClickListener);
                lessonListItem.setOnLongClickListener(mItemLongClickListener);
            }

        }

    }

    /**
     * One grid cell showing a lesson's preview, title, description or progress, update marker, new
     * badge and selection checkmarks.
     */
    private static class SavedLessonItem extends LinearLayout {

        private final ImageView mPreview;
        private final TextView mDuration;
        private final TextView mLessonName, mLessonDescription;
        private final ProgressBar mProgressBar;
        private final View mProgressLayout, mUpdateView, mCheckmark, mCheckPreview, mNewBadge;
        private final ImageLoader mImageLoader;

        /**
         * Null until setLesson is first called; the click listener and progress poll read it.
         */
        private SavedLessonInfo mLesson;
        private final int mColumnsNumber;

        public SavedLessonItem(Context context, int columnsNumber) {
            super(context);

            LayoutInflater.from(context).inflate(R.layout.list_child_lesson_saved, this);
            mImageLoader = ImageLoader.getInstance();
            mLessonName = (TextView) findViewById(R.id.title);
            mLessonDescription = (TextView) findViewById(R.id.description);
            mDuration = (TextView) findViewById(R.id.video_length);
            mPreview = (ImageView) findViewById(R.id.video_preview);
            mProgressLayout = findViewById(R.id.lay_progress);
            mUpdateView = findViewById(R.id.update);

            mColumnsNumber = columnsNumber;
            mProgressBar = (ProgressBar) findViewById(R.id.v_progress_bar);
            mProgressBar.setMax(PROGRESS_MAX);

            mCheckmark = findViewById(R.id.checkmark);
            mCheckPreview = findViewById(R.id.checkpreview);

            mNewBadge = findViewById(R.id.badge_new);

        }

        public void setLesson(SavedLessonInfo lesson) {
            this.mLesson = lesson;
            mPreview.setImageDrawable(null);
            // The old image is cleared before the async load so a reused cell never shows the
            // previous lesson's preview.
            mImageLoader.displayImage(ApiConfig.getBigPreviewUrl(getContext(), lesson.getUid()), mPreview);

            mLessonName.setText(Html.fromHtml(lesson.getName()));
            mLessonDescription.setText(Html.fromHtml(lesson.getDescription()));
            mDuration.setText(lesson.getDurationString());

            // A downloading lesson shows the progress block in place of the description and update
            // marker. Otherwise a lesson needing an update shows the marker in place of the
            // description.
            if (lesson.getDownloadStatus() == LessonInfo.DownloadStatus.DOWNLOADING) {
                mUpdateView.setVisibility(View.GONE);
                mLessonDescription.setVisibility(View.GONE);
                mProgressLayout.setVisibility(View.VISIBLE);
            } else {
                mUpdateView.setVisibility(lesson.updateNeeded() ? View.VISIBLE : View.GONE);
                mProgressLayout.setVisibility(View.GONE);
                mLessonDescription.setVisibility(lesson.updateNeeded() ? View.GONE : View.VISIBLE);
            }

            mNewBadge.setVisibility(lesson.isNew() ? View.VISIBLE : View.GONE);

            // Checkmarks are hidden on every bind; getChildView shows them again for selected
            // lessons.
            mCheckmark.setVisibility(GONE);
            mCheckPreview.setVisibility(GONE);
        }

        public void setChecked() {
            // The accent color lasts until the next setPosition, whose background drawable
            // replaces it.
            setBackgroundColor(getResources().getColor(R.color.accent));
            mCheckmark.setVisibility(VISIBLE);
            mCheckPreview.setVisibility(VISIBLE);
        }

        public SavedLessonInfo getLesson() {
            return mLesson;
        }

        public void setProgress(int progress) {
            // A negative value switches the bar to indeterminate mode instead of setting a number.
            if (progress < 0) {
                mProgressBar.setIndeterminate(true);
            } else {
                mProgressBar.setIndeterminate(false);
                mProgressBar.setProgress(progress);
            }
        }

        public void setPosition(int position) {
            // Row index is position divided by columns, truncated; even rows get one drawable and
            // odd rows the other. With 3 columns, positions 3 to 5 form row 1 and take the odd
            // background, so a whole row shares one color.
            if ((int) ((float) position / (mColumnsNumber)) % 2 == 0) {
                ViewCompat.setBackground(this, getResources().getDrawable(R.drawable.list_child_even));
            } else {
                ViewCompat.setBackground(this, getResources().getDrawable(R.drawable.list_child_odd));
            }
        }
    }
}
