package com.ixbetro.interneturok.core.ui;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltatra.dk.sqlite.SQLiteUtils;
import com.jaltatra.dk.sqlite.dao.CachedSQLiteDAOFactory;
import com.jaltatra.dk.sqlite.dao.SQLiteDAOFactory;
import com.ixbetro.interneturok.core.R;
import com.ixbetro.interneturok.core.api.ApiConfig;
import com.ixbetro.interneturok.core.sqlite.Lesson;
import com.ixbetro.interneturok.core.sqlite.NewLesson;
import com.ixbetro.interneturok.core.sqlite.SavedLessonInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Фрагмент используемый для показа списка уроков по переданным в него параметрам.
 *
 * В Аргументах для корректной работы передавать:
 * <ul>
 * <li>"scheduleId" - uid расписания, которому принадлежат данные уроки</li>
 * <li>{@link #SECTION_ID} - uid раздела, которому принадлежат данные уроки</li>
 * <li>{@link #LESSON_ID} - uid необходимого урока</li>
 * <li>{@link #SECTION_NAME} - название раздела, которому принадлежат данные уроки</li>
 * </ul>
 */
public class SectionsLessonsFragment extends BaseLessonInformationFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /** Параметр аргумента, ключ sectionId*/
    private static final String SECTION_ID = "sectionId";
    /** Параметр аргумента, ключ sectionName*/
    private static final String SECTION_NAME = "sectionName";
    /** Параметр аргумента, ключ lessonId*/
    private static final String LESSON_ID = "lessonId";

    /** Адаптер списка уроков */
    private LessonsAdapter mLessonsAdapter;
    /** Список уроков */
    private ListView mLessonsList;
    /** Лоадер */
    private View mListLoader;

    /**
     * Создаёт новый фрагмент со списком уроков
     * @param scheduleId id расписания
     * @param sectionId id раздела расписания
     * @param lessonId id выбранного урока
     * @param sectionName название раздела для отображения
     * @return Новый фрагмент со списком уроков
     */
    public static SectionsLessonsFragment newInstance(int scheduleId, int sectionId, int lessonId, String sectionName) {
        SectionsLessonsFragment f = new SectionsLessonsFragment();
        Bundle args = new Bundle();
        // This key is a literal, not a constant. It must match the reads in onCreateLoader and
        // changeCursor.
        args.putInt("scheduleId", scheduleId);
        args.putInt(SECTION_ID, sectionId);
        args.putInt(LESSON_ID, lessonId);
        args.putString(SECTION_NAME, sectionName);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fmt_sections_lessons, container, false);
        mListLoader = v.findViewById(R.id.list_loader);
        mLessonsList = (ListView) v.findViewById(R.id.lessons_list);
        TextView sectionText = (TextView) v.findViewById(R.id.section_text);
        // Arguments must be present, so the fragment is meant to be created through newInstance.
        sectionText.setText(getArguments().getString(SECTION_NAME));
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mLessonsAdapter = new LessonsAdapter(getActivity());
        mLessonsList.setAdapter(mLessonsAdapter);
        getLoaderManager().initLoader(R.id.sections_lessons_loader, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        mLessonsList.setOnItemClickListener(mItemClickListener);
    }

    @Override
    public void onPause() {
        mLessonsList.setOnItemClickListener(null);
        super.onPause();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        Loader<Cursor> loader = null;
        // The three loaders run as a chain. Lessons finish, then new lessons start; new lessons
        // finish, then saved lessons start; saved lessons finish, then the list is requeried.
        if(id == R.id.sections_lessons_loader){
            Lesson lesson = new Lesson(getActivity().getContentResolver());
            lesson.setScheduleId(getArguments().getInt("scheduleId", 0));
            lesson.setSectionId(getArguments().getInt(SECTION_ID, 0));
            loader = getLessonSource().getLessons(getActivity().getApplicationContext(), lesson);
        }else if(id == R.id.new_lessons_loader){
            loader = new CursorLoader(getActivity(), SQLiteUtils.getBaseUri(NewLesson.class),
                    new String[] {"_id"},
                    null, null, null);
        }else if (id == R.id.saved_lessons_loader){
            loader = new CursorLoader(getActivity(), SQLiteUtils.getBaseUri(SavedLessonInfo.class),
                    new String[] {"_id"},
                    null, null, null);
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if(loader.getId() == R.id.sections_lessons_loader){
            getLoaderManager().initLoader(R.id.new_lessons_loader, null, this);
        } else if(loader.getId() == R.id.new_lessons_loader){
            // Очистка флага "new"
            ContentValues cv_clr = new ContentValues();
            // The flag is cleared on every lesson, then set again only for the ids listed in
            // NewLesson. One update is issued per id on the calling thread.
            cv_clr.putNull("new");
            getActivity().getContentResolver().update(SQLiteUtils.getBaseUri(Lesson.class),cv_clr,null,null);
            // Флаг нового урока
            ContentValues cv = new ContentValues();
            cv.put("new", "1");

            // On an empty cursor isAfterLast is already true, so no lesson is flagged.
            cursor.moveToFirst();
            while(!cursor.isAfterLast()){
                getActivity().getContentResolver().update(SQLiteUtils.getBaseUri(Lesson.class), cv, "_id=?", new String[]{String.valueOf(cursor.getInt(0))});
                cursor.moveToNext();
            }
            getLoaderManager().initLoader(R.id.saved_lessons_loader, null, this);
        } else if (loader.getId() == R.id.saved_lessons_loader){
            // Очистка флага "downloaded"
            ContentValues downloaded_clr = new ContentValues();
            // Same clear-then-mark pattern as the "new" flag, using the ids from SavedLessonInfo.
            downloaded_clr.putNull("downloaded");
            getActivity().getContentResolver().update(SQLiteUtils.getBaseUri(Lesson.class),downloaded_clr,null,null);
            // Флаг скачаного урока
            ContentValues downloaded = new ContentValues();
            downloaded.put("downloaded", "1");

            cursor.moveToFirst();
            while(!cursor.isAfterLast()){
                getActivity().getContentResolver().update(SQLiteUtils.getBaseUri(Lesson.class), downloaded, "_id=?", new String[]{String.valueOf(cursor.getInt(0))});
                cursor.moveToNext();
            }

            // Requery after both flags are written, so the list shows the current "new" and
            // "downloaded" values.
            changeCursor();
        }
    }

    /**
     * Замена курсора после обновления данных в БД
     */
    private void changeCursor(){
        Cursor cursor = getActivity().getContentResolver().query(SQLiteUtils.getBaseUri(Lesson.class),
                null,
                //Условие проверки на совпадение с аргументами фрагмента
                "schedule_id=? AND section_id=?", new String[]{String.valueOf(getArguments().getInt("scheduleId", 0)), String.valueOf(getArguments().getInt(SECTION_ID, 0))},
                null);
        // An empty section is applied too, so its progress is hidden. The parent must be a
        // LessonFragment.
        mLessonsAdapter.changeCursor(cursor);
        mListLoader.setVisibility(View.GONE);
        ((LessonFragment)getParentFragment()).notifyListLoaded();
    }

    public void setDownloaded(){
        // The Handler posts to the looper of the thread calling this method. After 500 ms the
        // adapter is replaced and the whole loader chain restarts from the lesson loader, unless
        // the screen has been left by then.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
                public void run() {
                    if (getActivity() == null) return;
                    mLessonsAdapter = new LessonsAdapter(getActivity());
                    mLessonsList.setAdapter(mLessonsAdapter);
                    mListLoader.setVisibility(View.VISIBLE);
                    getLoaderManager().destroyLoader(R.id.sections_lessons_loader);
                    getLoaderManager().initLoader(R.id.sections_lessons_loader, null, SectionsLessonsFragment.this);
                }
        }, 500);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The adapter's cursor is the one changeCursor queried, so it is closed here.
        mLessonsAdapter.changeCursor(null);
    }

    /** Обработчик нажатий по элементу */
    private final AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            LessonFragment.LessonListItem item = (LessonFragment.LessonListItem) view;
            startLessonActivity(item.getUid(),item.getTitle(),item.getLesson().getClass().getName(),
                    Intent.FLAG_ACTIVITY_NEW_TASK);
            // The hosting activity is closed after the lesson screen is started.
            getActivity().finish();
        }
    };

    private class LessonsAdapter extends CursorAdapter {

        private final SQLiteDAOFactory mModelFactory;

        public LessonsAdapter(Context context) {
            // The adapter reacts to content changes in its cursor.
            super(context, null, FLAG_REGISTER_CONTENT_OBSERVER);
            mModelFactory = new CachedSQLiteDAOFactory(context.getContentResolver());
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Single column in this list.
            return new LessonFragment.LessonListItem(context,1);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            Lesson lesson = mModelFactory.getInstance(cursor, Lesson.class);
            LessonFragment.LessonListItem item = (LessonFragment.LessonListItem) view;
            // Highlights the lesson whose uid matches the LESSON_ID argument.
            item.setPosition(cursor.getPosition(), getArguments().getInt(LESSON_ID,0)==lesson.getUid());
            item.setImageDrawable(null);
            item.setLesson(lesson);
            item.setImageUrl(ApiConfig.getSmallPreviewUrl(context, lesson.getUid()));
        }

        public List<Lesson> getLessons(){
            List<Lesson> list = new ArrayList<Lesson>();
            // Needs a cursor to be set. Walking it moves the adapter cursor's position.
            if(getCursor().moveToFirst()){
                do{
                    Lesson lesson = mModelFactory.getInstance(getCursor(), Lesson.class);
                    list.add(lesson);
                }while (getCursor().moveToNext());
            }
            return list;
        }
    }

    /**
     * Геттер списка уроков
     * @return Список уроков
     */
    public List<Lesson> getLessons() {
        return mLessonsAdapter.getLessons();
    }
}
