/*
 * Checks the CREATE TABLE statement that SQLiteScheme builds from Book's annotations, that its
 * conflict clauses take effect in SQLite, and that drop removes the table.
 */
package com.jaltatra.dk.sqlite.scheme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.jaltatra.dk.sqlite.dao.SQLiteDAOTest.Book;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SQLiteSchemeTest {

    @Test
    public void createWritesColumnDefinitionsAndConflictClauses() {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        new SQLiteScheme(Book.class).create(db);
        // String and boolean columns get no type, the empty name falls back to mNote, and _id is
        // added last as the primary key that replaces on conflict.
        assertEquals("CREATE TABLE books(title NOT NULL, isbn INTEGER UNIQUE ON CONFLICT IGNORE, pages INTEGER, "
                        + "price REAL, rating REAL, read, copies INTEGER, cover BLOB, mNote, "
                        + "_id INTEGER PRIMARY KEY ON CONFLICT REPLACE)",
                DatabaseUtils.stringForQuery(db, "SELECT sql FROM sqlite_master WHERE name='books'", null));

        ContentValues row = new ContentValues();
        row.put("_id", 1);
        row.put("title", "a");
        row.put("isbn", 10);
        // The first row is _id 1, title a, isbn 10; the same ContentValues is changed and reused
        // for the next two inserts.
        db.insert("books", null, row);
        row.put("title", "b");
        row.put("isbn", 11);
        db.insert("books", null, row);          // same _id: replaces
        row.put("_id", 2);
        db.insert("books", null, row);          // same isbn: ignored
        // The replace leaves row 1 holding b with isbn 11, and the ignored insert adds nothing, so
        // the single row gives the string b.
        assertEquals("b", DatabaseUtils.stringForQuery(db, "SELECT group_concat(title) FROM books", null));

        new SQLiteScheme(Book.class).drop(db);
        // queryNumEntries counts the sqlite_master rows named books, which is zero once the table
        // is dropped.
        assertTrue(DatabaseUtils.queryNumEntries(db, "sqlite_master", "name='books'") == 0);
    }
}
