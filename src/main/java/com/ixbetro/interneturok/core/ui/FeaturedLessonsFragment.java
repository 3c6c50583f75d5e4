/*
 * Shows two horizontal strips of lessons, new and top, each fed by its own loader and cursor
 * adapter. loadData builds the adapters and starts both loaders, whose handlers report network
 * errors, and onLoadFinished hands each cursor to its strip while hiding that strip's spinner once
 * rows exist. A network error other than FileNotFoundException swaps the content for a
 * no-connection placeholder; tapping it destroys both loaders and runs loadData again. Click
 * listeners live only between onResume and onPause, and each list row keeps the Lesson it was
 * bound to so a tap can open that lesson.
 */
package com.ixbetro.interneturok.core.ui;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaltatra.dk.sqlite.SQLiteUtils;
import com.jaltatra.dk.sqlite.dao.CachedSQLiteDAOFactory;
import com.jaltatra.dk.sqlite.dao.SQLiteDAOFactory;
import com.devsmart.android.ui.HorizontalListView;
import com.ixbetro.interneturok.core.R;
import com.ixbetro.interneturok.core.api.ApiConfig;
import com.ixbetro.interneturok.core.api.handler.LessonsHandler;
import com.ixbetro.interneturok.core.api.loader.NewLessonsLoader;
import com.ixbetro.interneturok.core.api.loader.TopLessonsLoader;
import com.ixbetro.interneturok.core.sqlite.Lesson;
import com.ixbetro.interneturok.core.sqlite.NewLesson;
import com.ixbetro.interneturok.core.sqlite.TopLesson;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.FileNotFoundException;
import java.net.URI;

/**
 * Вкладка "Избранное" на главном экране.
 */
public class FeaturedLessonsFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private HorizontalListView mNewLessonsListView;
    private HorizontalListView mTopLessonsListView;

    private FeaturedAdapter mNewLessonsAdapter;
    private FeaturedAdapter mTopLessonsAdapter;

    private LinearLayout mContentRoot, mPlaceholderNoConnection;
    private View mTopLoadingBar, mNewLoadingBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fmt_featured, container, false);
        mContentRoot = (LinearLayout) view.findViewById(R.id.content_root);
        mPlaceholderNoConnection = (LinearLayout) view.findViewById(R.id.placeholder_no_connection);
        mPlaceholderNoConnection.setVisibility(View.GONE);
        mNewLessonsListView = (HorizontalListView) view.findViewById(R.id.hlv_new);
        mTopLessonsListView = (HorizontalListView) view.findViewById(R.id.hlv_popular);
        mNewLoadingBar = view.findViewById(R.id.progress_new);
        mTopLoadingBar = view.findViewById(R.id.progress_top);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadData();
    }

    /**
     * Needs the views from onCreateView, so it runs only once the activity exists. Adapters start
     * with no cursor; rows appear when onLoadFinished swaps one in.
     */
    private void loadData() {
        // создаем по адаптеру
        mNewLessonsAdapter = new FeaturedAdapter(getActivity().getApplicationContext(), NewLesson.class);
        mTopLessonsAdapter = new FeaturedAdapter(getActivity().getApplicationContext(), TopLesson.class);

        // устанавливаем у ListView UI их адаптеры
        mNewLessonsListView.setAdapter(mNewLessonsAdapter);
        mTopLessonsListView.setAdapter(mTopLessonsAdapter);

        // стартуем лоадеры для наших бд'шек
        getLoaderManager().initLoader(R.id.top_lessons_loader, null, this);
        getLoaderManager().initLoader(R.id.new_lessons_loader, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        setupListeners();
    }

    @Override
    public void onPause() {
        // Listeners are dropped before the base pause so no tap reaches a fragment that is leaving
        // the screen.
        removeListeners();
        super.onPause();
    }

    private void setupListeners() {
        // для новых и топовых обработчик на клик одинаковый
        final AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // приводим к типу элемента списка
                FeaturedListItem listItem = (FeaturedListItem) view;

                // стартуем новое активити с информацией по уроку
                startLessonActivity(
                        listItem.getLessonId(),
                        listItem.getLessonName(),
                        listItem.getLesson().getClass().getName(),
                        0
                );
            }
        };

        final View.OnClickListener placeholderClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mPlaceholderNoConnection.setVisibility(View.GONE);
                mContentRoot.setVisibility(View.VISIBLE);

                // Both loaders are destroyed first; otherwise the initLoader calls in loadData
                // would hand back the loaders that already failed.
                getLoaderManager().destroyLoader(R.id.top_lessons_loader);
                getLoaderManager().destroyLoader(R.id.new_lessons_loader);

                loadData();
            }
        };

        mTopLessonsListView.setOnItemClickListener(clickListener);
        mNewLessonsListView.setOnItemClickListener(clickListener);
        mPlaceholderNoConnection.setOnClickListener(placeholderClickListener);
    }

    private void removeListeners() {
        mTopLessonsListView.setOnItemClickListener(null);
        mNewLessonsListView.setOnItemClickListener(null);
        mPlaceholderNoConnection.setOnClickListener(null);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        if (id == R.id.top_lessons_loader) {
            return new TopLessonsLoader(
                    getActivity().getApplicationContext(),
                    getLessonsHandler(SQLiteUtils.getBaseUri(TopLesson.class))
            );
        } else if (id == R.id.new_lessons_loader) {
            return new NewLessonsLoader(
                    getActivity().getApplicationContext(),
                    getLessonsHandler(SQLiteUtils.getBaseUri(NewLesson.class))
            );
        }
        return null;
    }

    /**
     * Each loader gets its own handler bound to the table URI of its lesson type, so results are
     * stored where the matching adapter reads them.
     */
    private LessonsHandler getLessonsHandler(Uri baseUri) {
        return new LessonsHandler(getActivity().getContentResolver(), baseUri) {

            @Override
            public void onException(URI uri, Exception e) {
                // FileNotFoundException does not bring up the placeholder; every other exception
                // hides the lists and shows it.
                if (!(e instanceof FileNotFoundException)) {
                    showPlaceholder();
                }
            }
        };
    }

    private void showPlaceholder() {
        mContentRoot.setVisibility(View.GONE);
        mPlaceholderNoConnection.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        final int id = loader.getId();
        if (id == R.id.new_lessons_loader) {
            // moveToFirst is false for a cursor with no rows, so the spinner stays visible until
            // rows arrive; for example an empty table before the first download keeps it on, and a
            // later cursor with 5 rows hides it.
            mNewLoadingBar.setVisibility(data.moveToFirst() ? View.GONE : View.VISIBLE);
            mNewLessonsAdapter.swapCursor(data);
        } else if (id == R.id.top_lessons_loader) {
            mTopLoadingBar.setVisibility(data.moveToFirst() ? View.GONE : View.VISIBLE);
            mTopLessonsAdapter.swapCursor(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        final int id = loader.getId();
        if (id == R.id.new_lessons_loader) {
            mNewLessonsAdapter.swapCursor(null);
        } else if (id == R.id.top_lessons_loader) {
            mTopLessonsAdapter.swapCursor(null);
        }
    }

    //region Adapter & ListItem
    /**
     * Адаптер для наполнения {@link HorizontalListView} элементами из Cursor'а.
     */
    private static class FeaturedAdapter extends CursorAdapter {

        /**
         * Builds a Lesson from the current cursor row for each bind; one factory serves all rows
         * of this adapter.
         */
        private final SQLiteDAOFactory mModelFactory;

        /**
         * Model class (NewLesson or TopLesson) the factory maps each row into.
         */
        private final Class mModel;

        public FeaturedAdapter(Context context, Class model) {
            // Starts with no cursor; the content-observer flag lets the adapter react when the
            // cursor's data changes.
            super(context, null, FLAG_REGISTER_CONTENT_OBSERVER);
            mModelFactory = new CachedSQLiteDAOFactory(context.getContentResolver());
            mModel = model;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            return new FeaturedListItem(context);
        }

        /**
         * Rows are recycled, so every bind replaces all displayed fields with the new row's
         * lesson.
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ((FeaturedListItem) view).setLesson(
                    (Lesson) mModelFactory.getInstance(cursor, mModel)
            );
        }
    }

    /**
     * Элемент списка для {@link FeaturedAdapter}.
     */
    public static class FeaturedListItem extends LinearLayout {

        private final TextView mNameText, mLengthText;
        private final ImageView mPreviewImage;
        private final ImageLoader mImageLoader;

        private int mLessonId, mScheduleId;
        private Lesson mLesson;

        public FeaturedListItem(Context context) {
            super(context);
            LayoutInflater.from(context).inflate(R.layout.li_featured, this);
            mNameText = (TextView) findViewById(R.id.tv_description);
            mLengthText = (TextView) findViewById(R.id.tv_length);
            mPreviewImage = (ImageView) findViewById(R.id.iv_preview);
            mImageLoader = ImageLoader.getInstance();
        }

        public void setLesson(Lesson lesson) {
            mLesson = lesson;
            // The old preview is cleared first so a recycled row does not show the previous
            // lesson's image while the new one loads.
            mPreviewImage.setImageDrawable(null);
            mLessonId = lesson.getUid();
            // Lesson names hold HTML, so the text is rendered rather than shown raw.
            mNameText.setText(Html.fromHtml(lesson.getName()));
            mLengthText.setText(lesson.getDurationString());
            mScheduleId = lesson.getScheduleId();
            // The preview URL is built from the lesson uid, the same uid stored in mLessonId.
            mImageLoader.displayImage(ApiConfig.getBigPreviewUrl(getContext(), lesson.getUid()), mPreviewImage);
        }

        public Lesson getLesson() {
            return mLesson;
        }

        public int getLessonId() {
            return mLessonId;
        }

        public int getScheduleId() {
            return mScheduleId;
        }

        /**
         * Reads the rendered text, so the name comes back without HTML markup.
         */
        public String getLessonName() {
            return mNameText.getText().toString();
        }
    }
    //endregion
}
