/*
 * Serves every model table from one SQLite database through AbstractSQLiteProvider. onCreateHelper
 * builds the SQLiteHelper, which creates or rebuilds the schema from the annotated model classes,
 * and stores it in mHelper for direct database access in insert and bulkInsert. Tables listed in
 * sSortHackTables get a sort_id number on each insert, and queries on them without an explicit
 * order sort by it. onCreateUriMatcher registers one route per table plus the copy-query routes.
 */
package com.ixbetro.interneturok.core.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.jaltatra.dk.sqlite.AbstractSQLiteProvider;
import com.jaltatra.dk.sqlite.SQLiteUtils;
import com.jaltatra.dk.sqlite.UriMatcherBuilder;
import com.jaltatra.dk.sqlite.scheme.SQLiteScheme;
import com.ixbetro.interneturok.core.service.ServiceUtils;

import java.util.Arrays;
import java.util.List;

/**
 * Провайдер данных.
 */
public class SQLiteContentProvider extends AbstractSQLiteProvider {

    private static final String DATABASE_NAME = "interneturok.sqlite3";
    /**
     * Raising this makes SQLiteHelper.onUpgrade drop and recreate every table, which discards all
     * stored rows, saved ones included.
     */
    private static final int DATABASE_VERSION = 3;

    /**
     * Tables whose rows get a sort_id on insert and a default sort_id order on query; each listed
     * table must have _id and sort_id columns, since insert runs SQL against both.
     */
    private static final List<String> sSortHackTables = Arrays.asList(
            SQLiteUtils.getTableName(Lesson.class),
            SQLiteUtils.getTableName(TopLesson.class),
            SQLiteUtils.getTableName(NewLesson.class),
            SQLiteUtils.getTableName(LessonInfo.class),
            SQLiteUtils.getTableName(SearchLesson.class),
            SQLiteUtils.getTableName(SearchSchedule.class),
            SQLiteUtils.getTableName(SavedLesson.class),
            SQLiteUtils.getTableName(SavedLessonInfo.class),
            SQLiteUtils.getTableName(Section.class),
            SQLiteUtils.getTableName(Schedule.class),
            SQLiteUtils.getTableName(Subject.class)
    );

    /**
     * Set by onCreateHelper; insert and bulkInsert dereference it, so they rely on the helper
     * having been created first.
     */
    private SQLiteOpenHelper mHelper;

    public SQLiteContentProvider() { }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Only a null sortOrder is replaced; an explicit order from the caller is kept as given.
        if (sortOrder == null && sSortHackTables.contains(getTableNameFromUri(uri)))
            return super.query(uri, projection, selection, selectionArgs, "sort_id");

        return super.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String tableName = getTableNameFromUri(uri);

        Uri result;
        if (sSortHackTables.contains(tableName)) {
            SQLiteDatabase db = mHelper.getWritableDatabase();

            db.beginTransaction();
            try {
                result = super.insert(uri, values);
                // The count is taken after the row exists, so with 3 rows already present the new
                // row is the 4th and gets sort_id 5. The new row's _id comes from the last segment
                // of the returned URI.
                db.execSQL("UPDATE " + tableName + " SET sort_id=(SELECT COUNT(_id) + 1 FROM " + tableName + ") WHERE _id=?;",
                        new String[]{ result.getLastPathSegment() });
                db.setTransactionSuccessful();
            }
            finally {
                db.endTransaction();
            }
        }
        else {
            result = super.insert(uri, values);
        }

        return result;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        String tableName = getTableNameFromUri(uri);

        int rowsInserted = 0;
        if (sSortHackTables.contains(tableName)) {
            SQLiteDatabase db = mHelper.getWritableDatabase();
            try {
                // One transaction wraps the whole batch, so the rows and their sort_id values are
                // committed together or not at all.
                db.beginTransaction();
                for (ContentValues cv : values) {
                    // Inserts directly on the database rather than through this class's insert;
                    // SQLiteDatabase.insert returns -1 on failure, so only rows with a positive id
                    // get a sort_id and are counted.
                    long newID = db.insert(tableName, null, cv);
                    if (newID > 0) {
                        // Same numbering as insert: into an empty table, three values get sort_id
                        // 2, 3 and 4.
                        db.execSQL("UPDATE " + tableName + " SET sort_id=(SELECT COUNT(_id) + 1 FROM " + tableName + ") WHERE _id=?;",
                                new String[]{ Long.toString(newID)});
                        rowsInserted++;
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
                // Observers are notified once for the whole batch, and only when at least one row
                // was inserted.
                if (rowsInserted > 0) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
            }
        }
        else {
            // Other tables keep the base implementation, with no sort_id numbering.
            rowsInserted = super.bulkInsert(uri, values);
        }
        return rowsInserted;
    }

    @Override
    protected SQLiteOpenHelper onCreateHelper() {
        // Stores the helper in mHelper as well as returning it, which gives insert and bulkInsert
        // their writable database.
        return mHelper = new SQLiteHelper(getContext());
    }

    @Override
    protected UriMatcher onCreateUriMatcher() {
        // Each model class registers its table routes. The four addUri calls each add a query
        // route under the source class's authority, with a path built by ServiceUtils.getCopyQuery
        // for one source and saved class pair: Lesson, Section, TopLesson and NewLesson into their
        // saved tables.
        return new UriMatcherBuilder()
                .addTable(Subject.class)
                .addTable(Schedule.class)
                .addTable(Section.class)
                .addTable(Lesson.class)
                .addTable(TopLesson.class)
                .addTable(NewLesson.class)
                .addTable(LessonInfo.class)
                .addTable(Question.class)
                .addTable(Answer.class)
                .addTable(SearchLesson.class)
                .addTable(SearchSchedule.class)
                .addTable(HttpCache.class)
                .addTable(SavedLesson.class)
                .addTable(SavedLessonInfo.class)
                .addTable(SavedSection.class)
                .addTable(SavedSchedule.class)
                .addTable(SavedQuestion.class)
                .addTable(SavedAnswer.class)
                .addUri(SQLiteUtils.getAuthority(Lesson.class).value(),
                    ServiceUtils.getCopyQuery(Lesson.class, SavedLesson.class), UriMatcherBuilder.MATCH_QUERY)
                .addUri(SQLiteUtils.getAuthority(Section.class).value(),
                        ServiceUtils.getCopyQuery(Section.class, SavedSection.class), UriMatcherBuilder.MATCH_QUERY)
                .addUri(SQLiteUtils.getAuthority(TopLesson.class).value(),
                        ServiceUtils.getCopyQuery(TopLesson.class, SavedLesson.class), UriMatcherBuilder.MATCH_QUERY)
                .addUri(SQLiteUtils.getAuthority(NewLesson.class).value(),
                        ServiceUtils.getCopyQuery(NewLesson.class, SavedLesson.class), UriMatcherBuilder.MATCH_QUERY)
                .build();
    }

    /**
     * Creates and upgrades the schema from the annotated model classes through SQLiteScheme.
     */
    private static class SQLiteHelper extends SQLiteOpenHelper {

        public SQLiteHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs when the database file is first opened, and again at the end of onUpgrade.
            new SQLiteScheme(Subject.class).create(db);
            new SQLiteScheme(Schedule.class).create(db);
            new SQLiteScheme(SavedSchedule.class).create(db);
            new SQLiteScheme(Section.class).create(db);
            new SQLiteScheme(Lesson.class).create(db);
            new SQLiteScheme(NewLesson.class).create(db);
            new SQLiteScheme(TopLesson.class).create(db);
            new SQLiteScheme(LessonInfo.class).create(db);
            new SQLiteScheme(Question.class).create(db);
            new SQLiteScheme(Answer.class).create(db);
            new SQLiteScheme(SearchLesson.class).create(db);
            new SQLiteScheme(SearchSchedule.class).create(db);
            new SQLiteScheme(HttpCache.class).create(db);
            new SQLiteScheme(SavedLesson.class).create(db);
            new SQLiteScheme(SavedLessonInfo.class).create(db);
            new SQLiteScheme(SavedSection.class).create(db);
            new SQLiteScheme(SavedSchedule.class).create(db);
            new SQLiteScheme(SavedQuestion.class).create(db);
            new SQLiteScheme(SavedAnswer.class).create(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Ignores oldVersion and newVersion: every table is dropped and then recreated by
            // onCreate, so any version change starts from empty tables.
            new SQLiteScheme(Subject.class).drop(db);
            new SQLiteScheme(Schedule.class).drop(db);
            new SQLiteScheme(Section.class).drop(db);
            new SQLiteScheme(Lesson.class).drop(db);
            new SQLiteScheme(NewLesson.class).drop(db);
            new SQLiteScheme(TopLesson.class).drop(db);
            new SQLiteScheme(LessonInfo.class).drop(db);
            new SQLiteScheme(Question.class).drop(db);
            new SQLiteScheme(Answer.class).drop(db);
            new SQLiteScheme(SearchLesson.class).drop(db);
            new SQLiteScheme(SearchSchedule.class).drop(db);
            new SQLiteScheme(HttpCache.class).drop(db);
            new SQLiteScheme(SavedLesson.class).drop(db);
            new SQLiteScheme(SavedLessonInfo.class).drop(db);
            new SQLiteScheme(SavedSection.class).drop(db);
            new SQLiteScheme(SavedSchedule.class).drop(db);
            new SQLiteScheme(SavedQuestion.class).drop(db);
            new SQLiteScheme(SavedAnswer.class).drop(db);
            onCreate(db);
        }
    }
}
