/*
 * Chooses where a lesson screen reads its data from: getSource(true) returns the offline source
 * backed by saved-lesson tables, false returns the network source. Both implement LessonSource, so
 * a caller asks for lesson info, the lesson row, its sibling lessons, questions, synopsis and
 * answers URI without knowing the origin. The network source uses dedicated loaders for info,
 * sections and questions, and plain CursorLoader queries on cache tables for the rest; the saved
 * source answers everything with CursorLoader queries on Saved* tables.
 */
package com.ixbetro.interneturok.core.ui;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.jaltatra.dk.rest.handler.RestHandler;
import com.jaltatra.dk.sqlite.SQLiteUtils;
import com.ixbetro.interneturok.core.api.loader.LessonInfoLoader;
import com.ixbetro.interneturok.core.api.loader.QuestionsLoader;
import com.ixbetro.interneturok.core.api.loader.SectionsLoader;
import com.ixbetro.interneturok.core.sqlite.Answer;
import com.ixbetro.interneturok.core.sqlite.Lesson;
import com.ixbetro.interneturok.core.sqlite.LessonInfo;
import com.ixbetro.interneturok.core.sqlite.SavedAnswer;
import com.ixbetro.interneturok.core.sqlite.SavedLesson;
import com.ixbetro.interneturok.core.sqlite.SavedLessonInfo;
import com.ixbetro.interneturok.core.sqlite.SavedQuestion;

/**
 * Фабрика источников, предоставляющих лоадеры для загрузки информации по уроку:
 * из сохраненных уроков или из сети.
 */
public class LessonSourceFactory {

    public static LessonSource getSource(boolean isOffline) {
        return isOffline ? new SavedLessonSource() : new NetworkLessonSource();
    }

    /**
     * Each method returns a Loader<Cursor> for the caller's LoaderManager, except getAnswersUri,
     * which gives the table URI answers are read from or written to.
     */
    public static interface LessonSource {

        public Loader<Cursor> getSingleLessonInfo(Context context, int lessonId, RestHandler handler);
        public Loader<Cursor> getSingleLesson(Context context, String className, int lessonId);
        public Loader<Cursor> getLessons(Context context, Lesson lesson);
        public Loader<Cursor> getQuestions(Context context, int lessonId);
        public Loader<Cursor> getSynopsis(Context context, int lessonId);
        public Uri getAnswersUri();

    }

    private static class NetworkLessonSource implements LessonSource {

        @Override
        public Loader<Cursor> getSingleLessonInfo(Context context, int lessonId, RestHandler handler) {
            return new LessonInfoLoader(
                    context,
                    lessonId,
                    handler
            );
        }

        @Override
        public Loader<Cursor> getSingleLesson(Context context, String className, int lessonId) {
            CursorLoader cl = null;
            try {
                // The table comes from the class name at run time, for example NewLesson or
                // TopLesson, and the row is matched by _id; lessonId 42 becomes selection "_id=?"
                // with argument "42".
                cl =  new CursorLoader(
                        context,
                        SQLiteUtils.getBaseUri(Class.forName(className)),
                        null,
                        "_id=?",
                        new String[] { Integer.toString(lessonId) },
                        null
                );
            } catch (ClassNotFoundException e) { }
            return cl;
        }

        @Override
        public Loader<Cursor> getLessons(Context context, Lesson lesson) {
            // Sibling lessons are fetched by the given lesson's schedule and section ids.
            return new SectionsLoader(context, lesson.getScheduleId(), lesson.getSectionId());
        }

        @Override
        public Loader<Cursor> getQuestions(Context context, int lessonId) {
            return new QuestionsLoader(context, lessonId);
        }

        @Override
        public Loader<Cursor> getSynopsis(Context context, int lessonId) {
            // Reads the LessonInfo table by _id rather than calling the network, so the synopsis
            // is whatever that table holds for the lesson.
            return new CursorLoader(
                    context,
                    SQLiteUtils.getBaseUri(LessonInfo.class),
                    null,
                    "_id=?",
                    new String[] { Integer.toString(lessonId) },
                    null
            );
        }

        @Override
        public Uri getAnswersUri() {
            return SQLiteUtils.getBaseUri(Answer.class);
        }
    }

    private static class SavedLessonSource implements LessonSource {

        @Override
        public Loader<Cursor> getSingleLessonInfo(Context context, int lessonId, RestHandler handler) {
            return new CursorLoader(
                    context,
                    SQLiteUtils.getBaseUri(SavedLessonInfo.class),
                    null,
                    "_id=?",
                    new String[] { String.valueOf(lessonId) },
                    null
            );
        }

        @Override
        public Loader<Cursor> getSingleLesson(Context context, String className, int lessonId) {
            // className is ignored here: saved lessons share the single SavedLesson table whatever
            // list they came from.
            return new CursorLoader(
                    context,
                    SQLiteUtils.getBaseUri(SavedLesson.class),
                    null,
                    "_id=?",
                    new String[] { String.valueOf(lessonId) },
                    null
            );
        }

        @Override
        public Loader<Cursor> getLessons(Context context, Lesson lesson) {
            // Offline siblings are the saved lessons whose schedule_id and section_id both equal
            // those of the given lesson; selection arguments are passed as strings, e.g. schedule
            // 3 and section 7 become "3" and "7".
            return new CursorLoader(
                    context,
                    SQLiteUtils.getBaseUri(SavedLesson.class),
                    null,
                    "schedule_id=? AND section_id=?",
                    new String[] {
                            String.valueOf(lesson.getScheduleId()),
                            String.valueOf(lesson.getSectionId())
                    },
                    null
            );
        }

        @Override
        public Loader<Cursor> getQuestions(Context context, int lessonId) {
            // Questions are matched on lesson_id, not _id, since one lesson has many questions.
            return new CursorLoader(
                    context,
                    SQLiteUtils.getBaseUri(SavedQuestion.class),
                    null,
                    "lesson_id=?",
                    new String[] { String.valueOf(lessonId) },
                    null
            );
        }

        @Override
        public Loader<Cursor> getSynopsis(Context context, int lessonId) {
            // Same table and selection as getSingleLessonInfo, so offline the synopsis and the
            // lesson info read the same row.
            return new CursorLoader(
                    context,
                    SQLiteUtils.getBaseUri(SavedLessonInfo.class),
                    null,
                    "_id=?",
                    new String[] { String.valueOf(lessonId) },
                    null
            );
        }

        @Override
        public Uri getAnswersUri() {
            return SQLiteUtils.getBaseUri(SavedAnswer.class);
        }
    }
}
