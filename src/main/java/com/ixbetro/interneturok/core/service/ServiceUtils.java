package com.ixbetro.interneturok.core.service;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.jaltatra.dk.log.Logger;
import com.jaltatra.dk.sqlite.SQLiteUtils;
import com.jaltatra.dk.sqlite.dao.SQLiteDAO;
import com.jaltatra.dk.sqlite.dao.SQLiteDAOFactory;
import com.jaltatra.dk.utils.IOUtils;
import com.ixbetro.interneturok.core.api.parser.AnswerParser;
import com.ixbetro.interneturok.core.api.parser.JsonParser;
import com.ixbetro.interneturok.core.api.parser.QuestionParser;
import com.ixbetro.interneturok.core.sqlite.LessonInfo;
import com.ixbetro.interneturok.core.sqlite.SavedLessonInfo;
import com.ixbetro.interneturok.core.sqlite.SavedSchedule;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers shared by the lesson download service for copying tables, removing saved lessons
 * and turning question JSON into rows.
 */
public class ServiceUtils {
    private ServiceUtils() {

    }

    /**
     * Copies contents of the source table to the target table.
     * @param db Databases holder.
     * @param from Source table.
     * @param to Target table.
     */
    public static void copyTableContents(ContentResolver db, Class<? extends SQLiteDAO> from, Class<? extends SQLiteDAO> to) {
        // The copy is sent as an insert whose URI path holds the SQL text built by getCopyQuery.
        // It keeps the target's scheme and authority so the same provider receives it. No
        // ContentValues are passed; the path alone describes the copy.
        Uri toUri = SQLiteUtils.getBaseUri(to);
        Uri copyUri = new Uri.Builder()
                .scheme(toUri.getScheme())
                .authority(toUri.getAuthority())
                .encodedPath(getCopyQuery(from, to))
                .build();
        db.insert(copyUri, null);
    }

    /**
     * With no selection, every row of the source table is copied.
     */
    public static void copyTableContents(ContentResolver db, Class<? extends SQLiteDAO> from, Class<? extends SQLiteDAO> to, boolean dropRowId) {
        copyTableContents(db, from, to, null, null, dropRowId);
    }

    /**
     * Each matching source row is loaded through its DAO and re-inserted into the target in a
     * single bulk insert. With dropRowId the _ID is set to null, so SQLite assigns fresh ids
     * instead of reusing the source ids, which could clash with rows already in the target.
     * @return Number of rows inserted.
     */
    public static int copyTableContents(ContentResolver db, Class<? extends SQLiteDAO> from, Class<? extends SQLiteDAO> to, String selection, String[] selectionArgs, boolean dropRowId) {
        SQLiteDAOFactory modelFactory = new SQLiteDAOFactory(db);
        Cursor rows = db.query(SQLiteUtils.getBaseUri(from), null, selection, selectionArgs, null);
        // The array is sized from getCount, and the loop fills exactly one slot per row the cursor
        // yields.
        ContentValues[] insertedValues = new ContentValues[rows.getCount()];

        for (int i = 0; rows.moveToNext(); i++) {
            insertedValues[i] = modelFactory.getInstance(rows, from).toContentValues();
            if (dropRowId)
                insertedValues[i].putNull(BaseColumns._ID);
        }
        rows.close();

        return db.bulkInsert(SQLiteUtils.getBaseUri(to), insertedValues);
    }

    /**
     * Deletes the lesson's file and info, and its schedule if no lessons are left in it.
     * @param db Resolver to the lessons database.
     * @param rowId Id of the lesson to delete.
     */
    public static void removeLesson(ContentResolver db, int rowId) {
        // The lesson is read first because its file path and schedule id are still needed after
        // its row is deleted.
        Cursor cursor = db.query(SQLiteUtils.getBaseUri(SavedLessonInfo.class), null, BaseColumns._ID + "=?", new String[] {String.valueOf(rowId)}, null);
        SQLiteDAOFactory factory = new SQLiteDAOFactory(db);
        if (!cursor.moveToFirst()) {
            cursor.close();
            return;
        }
        LessonInfo lesson = factory.getInstance(cursor, SavedLessonInfo.class);
        cursor.close();

        File lessonFile = new File(lesson.getLocalPath());
        boolean deletionResult = lessonFile.delete();
        // A failed file delete is only logged; the database rows are removed anyway.
        if (!deletionResult)
            Logger.error("File was not deleted");

        int deleteLesson = db.delete(SQLiteUtils.getBaseUri(SavedLessonInfo.class), BaseColumns._ID + "=?", new String[] {String.valueOf(lesson.getUid())});
        Logger.debug("Lessons deleted: " + deleteLesson);

        // This must run after the lesson delete above. Otherwise the lesson being removed would
        // still be counted and its schedule would never be dropped.
        Cursor remainingLessons = db.query(SQLiteUtils.getBaseUri(SavedLessonInfo.class),
                null,
                "schedule_id=?",
                new String[] {String.valueOf(lesson.getScheduleId())},
                null);

        if (remainingLessons.getCount() == 0) {
            int deleteSchedule = db.delete(SQLiteUtils.getBaseUri(SavedSchedule.class), BaseColumns._ID + "=?", new String[] {String.valueOf(lesson.getScheduleId())});
            Logger.debug("Schedules deleted: " + deleteSchedule);
        }

        remainingLessons.close();
    }

    /**
     * Finds {@link LessonInfo} in the database.
     * @param context App's context.
     * @param rowId Id of the lesson.
     * @return LessonInfo.
     */
    public static LessonInfo retrieveLessonInfo(Context context, Uri lessonInfoUri, int rowId) {
        SQLiteDAOFactory modelFactory = new SQLiteDAOFactory(context.getContentResolver());
        Cursor lessonInfoCursor = context.getContentResolver().query(
                lessonInfoUri,
                null,
                BaseColumns._ID + "=?",
                new String[] {String.valueOf(rowId)},
                null);
        lessonInfoCursor.moveToFirst();
        LessonInfo lessonInfo = modelFactory.getInstance(lessonInfoCursor, LessonInfo.class);
        lessonInfoCursor.close();
        return lessonInfo;
    }

    /**
     * Updates {@link LessonInfo}.
     * @param context App's context.
     * @param contentValues Values to update.
     * @param rowId Id of the lesson.
     */
    public static void updateLessonInfo(Context context, ContentValues contentValues, Uri lessonInfoUri, int rowId) {
       context.getContentResolver().update(lessonInfoUri, contentValues, BaseColumns._ID + "=?", new String[] {String.valueOf(rowId)});
    }

    /**
     * Retrieves questions with answers from the InputStream.
     * @param questionUri Uri for questions.
     * @param answerUri Uri for answers.
     * @param lessonId Id of the lesson.
     * @param inputStream Target.
     * @return Map with uri as key, and appropriate content values list as value.
     * @throws IOException
     * @throws JSONException
     */
    public static Map<Uri, List<ContentValues>> getQuestionsWithAnswers(Uri questionUri, Uri answerUri, int lessonId, InputStream inputStream) throws IOException, JSONException {
        // The whole stream is read into a string. It must be a JSON object with a "records" array,
        // or JSONException is thrown.
        JSONArray records = new JSONObject(IOUtils.toString(inputStream)).getJSONArray("records");

        JsonParser<ContentValues> questionsParser = new QuestionParser(lessonId);
        JsonParser<ContentValues> answersParser = new AnswerParser();
        Map<Uri, List<ContentValues>> result = new HashMap<>();
        List<ContentValues> bulkQuestionsValues = new ArrayList<>();

        for (int i = 0; i < records.length(); i++) {
            JSONObject question = records.getJSONObject(i);
            ContentValues questionsValues = questionsParser.parse(question);
            // Questions are numbered by their position in "records", starting at 0. Answers point
            // back to their question by the same index in "question_number", because no row ids
            // exist before insert.
            questionsValues.put("number", i);
            questionsValues.put("lesson_id", lessonId);
            bulkQuestionsValues.add(questionsValues);
            // The answer list is created on the first record, so the answer key exists whenever
            // "records" is non-empty, even if no question has answers. With an empty "records" the
            // map holds only the question URI, with an empty list.
            List<ContentValues> bulkAnswersValues = result.get(answerUri);
            if (bulkAnswersValues == null) {
                bulkAnswersValues = new ArrayList<ContentValues>();
                result.put(answerUri, bulkAnswersValues);
            }

            // "answers" is optional; a question without it adds no answer rows.
            JSONArray answers = question.optJSONArray("answers");
            if (answers != null) {
                for (int j = 0; j < answers.length(); j++) {
                    ContentValues answerValues = answersParser.parse(answers.getJSONObject(j));
                    answerValues.put("question_number", i);
                    // Answers use the column "lessonId" and questions use "lesson_id". The deletes
                    // in UpdateLessonIntentHandler use these same names.
                    answerValues.put("lessonId", lessonId);
                    bulkAnswersValues.add(answerValues);
                }
            }
        }
        result.put(questionUri, bulkQuestionsValues);
        return result;
    }

    /**
     * Retrieve a query to copy rows from one table to another.
     * @param from Table to copy from.
     * @param to Table to copy to.
     * @return Query.
     */
    public static String getCopyQuery(Class<? extends SQLiteDAO> from, Class<? extends SQLiteDAO> to) {
        // For tables "a" to "b" this gives "b SELECT * FROM a", the tail of an INSERT INTO
        // statement. SELECT * needs both tables to have the same column count and order.
        return SQLiteUtils.getTable(to).value() + " SELECT * FROM " + SQLiteUtils.getTable(from).value();
    }
}
