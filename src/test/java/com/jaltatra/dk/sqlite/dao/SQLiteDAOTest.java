/*
 * Checks how SQLiteDAO turns annotated public fields into ContentValues and how SQLiteDAOFactory
 * fills a new instance back from a cursor row. Book has one field of each bound type. Broken lacks
 * a constructor taking a ContentResolver, so the factory gives null for it. The second test builds
 * the table with SQLiteScheme in an in-memory database, inserts the sample and reads it back
 * twice: once with all columns and once with only two.
 */
package com.jaltatra.dk.sqlite.dao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jaltatra.dk.sqlite.scheme.SQLiteAuthority;
import com.jaltatra.dk.sqlite.scheme.SQLiteColumn;
import com.jaltatra.dk.sqlite.scheme.SQLiteScheme;
import com.jaltatra.dk.sqlite.scheme.SQLiteTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SQLiteDAOTest {

    /** A row of every bound field type; also the model of SQLiteSchemeTest. */
    @SQLiteAuthority("test")
    @SQLiteTable("books")
    public static class Book extends SQLiteDAO {
        @SQLiteColumn(value = "title", notNull = true, unique = true) public String mTitle;
        /**
         * conflictClause 4 comes out as ON CONFLICT IGNORE in the table SQL that SQLiteSchemeTest
         * checks.
         */
        @SQLiteColumn(value = "isbn", unique = true, conflictClause = 4) public long mIsbn;
        /**
         * The -1 start value shows, in a partial read, that a column missing from the cursor
         * leaves the field untouched.
         */
        @SQLiteColumn("pages") public int mPages = -1;
        @SQLiteColumn("price") public double mPrice;
        @SQLiteColumn("rating") public float mRating;
        @SQLiteColumn("read") public boolean mRead;
        @SQLiteColumn("copies") public short mCopies;
        @SQLiteColumn("cover") public byte[] mCover;
        /**
         * With an empty column name, the field name mNote is used as the key and as the column.
         */
        @SQLiteColumn("") public String mNote;

        public Book(ContentResolver cr) {
            super(cr);
        }
    }

    /** No (ContentResolver) constructor, so the factory cannot build it. */
    @SQLiteTable("broken")
    public static class Broken extends SQLiteDAO {
        public Broken() {
            super(null);
        }
    }

    static Book sample() {
        Book book = new Book(null);
        // Cyrillic text checks that non-ASCII strings survive the round trip.
        book.mTitle = "Азбука";
        book.mIsbn = 9785000000001L;
        book.mPages = 64;
        book.mPrice = 12.5;
        // 4.5 is exact as a float, so the value compared after widening to double is still exactly
        // 4.5.
        book.mRating = 4.5f;
        book.mRead = true;
        book.mCopies = 3;
        book.mCover = new byte[]{1, 2};
        book.mNote = "note";
        return book;
    }

    @Test
    public void valuesAreBoundByFieldTypeAndZeroIdGoesAsNull() {
        ContentValues values = sample().toContentValues();
        assertEquals("Азбука", values.get("title"));
        assertEquals(9785000000001L, values.get("isbn"));
        // int and short fields are bound as Long, float as Double and boolean as Integer 1, as the
        // expected types in these asserts show.
        assertEquals(64L, values.get("pages"));
        assertEquals(12.5, values.get("price"));
        assertEquals(4.5, values.get("rating"));
        assertEquals(1, values.get("read"));
        assertEquals(3L, values.get("copies"));
        assertArrayEquals(new byte[]{1, 2}, values.getAsByteArray("cover"));
        assertEquals("note", values.get("mNote"));
        // A zero row id puts _id with a null value, so an insert lets SQLite assign the id;
        // setRowId(7) returns the same object and binds 7.
        assertTrue(values.containsKey("_id"));
        assertNull(values.get("_id"));
        assertEquals(7L, ((Number) sample().setRowId(7).toContentValues().get("_id")).longValue());
    }

    @Test
    public void factoryReadsRowsBackAndSkipsMissingColumns() {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        new SQLiteScheme(Book.class).create(db);
        // insert returns -1 on failure, so a positive id proves the row went in.
        long id = db.insert("books", null, sample().toContentValues());
        assertTrue(id > 0);
        // The null resolver is what the factory passes to each Book it builds.
        SQLiteDAOFactory factory = new SQLiteDAOFactory(null);

        Cursor all = db.query("books", null, null, null, null, null, null);
        // A cursor starts before the first row, so it must be moved before the factory reads it.
        all.moveToFirst();
        Book book = factory.getInstance(all, Book.class);
        assertEquals(id, book.getRowId());
        assertEquals("Азбука", book.mTitle);
        assertEquals(9785000000001L, book.mIsbn);
        assertEquals(64, book.mPages);
        assertEquals(12.5, book.mPrice, 0);
        assertEquals(4.5f, book.mRating, 0);
        assertTrue(book.mRead);
        assertEquals(3, book.mCopies);
        assertArrayEquals(new byte[]{1, 2}, book.mCover);
        assertEquals("note", book.mNote);
        // A class that the factory cannot build gives null rather than an exception.
        assertNull(factory.getInstance(all, Broken.class));
        all.close();

        Cursor some = db.query("books", new String[]{"_id", "title"}, null, null, null, null, null);
        some.moveToFirst();
        Book partial = factory.getInstance(some, Book.class);
        assertEquals("Азбука", partial.mTitle);
        // Only _id and title were queried, so pages keeps -1 and cover stays null instead of the
        // read failing.
        assertEquals(-1, partial.mPages);
        assertNull(partial.mCover);
        some.close();
        db.close();
    }
}
