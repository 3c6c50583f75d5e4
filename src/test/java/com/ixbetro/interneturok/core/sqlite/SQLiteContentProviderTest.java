/*
 * Tests the app's content provider through the Robolectric content resolver. It covers the default
 * query order, copying source tables into their Saved tables with ServiceUtils.copyTableContents,
 * by-id URIs that ignore a wider selection, and refusal of unknown paths. The row helper builds
 * rows as an _id plus a name. names reads the name column back in the provider's default order, so
 * each assertion compares an ordered list of names.
 */
package com.ixbetro.interneturok.core.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import com.ixbetro.interneturok.core.service.ServiceUtils;
import com.jaltatra.dk.sqlite.SQLiteUtils;
import com.jaltatra.dk.sqlite.dao.SQLiteDAO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SQLiteContentProviderTest {

    private final ContentResolver mResolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Only _id and name are set, the two columns every table used here is given.
     */
    private static ContentValues row(int id, String name) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("name", name);
        return values;
    }

    /** Names in the provider's default order. */
    private List<String> names(Class<?> table) {
        List<String> names = new ArrayList<String>();
        Cursor cursor = mResolver.query(SQLiteUtils.getBaseUri(table), new String[]{"name"}, null, null, null);
        while (cursor.moveToNext()) {
            names.add(cursor.getString(0));
        }
        cursor.close();
        return names;
    }

    @Test
    public void insertAndBulkInsertKeepArrivalOrder() {
        Uri lessons = SQLiteUtils.getBaseUri(Lesson.class);
        // Ids go in falling order, 30, 20, 10. The listing c, b, a shows that the default order
        // follows insertion, not _id.
        mResolver.insert(lessons, row(30, "c"));
        mResolver.insert(lessons, row(20, "b"));
        mResolver.insert(lessons, row(10, "a"));
        assertEquals(Arrays.asList("c", "b", "a"), names(Lesson.class));

        // bulkInsert returns the number of rows written, 3 here, and keeps the same arrival order.
        assertEquals(3, mResolver.bulkInsert(SQLiteUtils.getBaseUri(TopLesson.class),
                new ContentValues[]{row(3, "z"), row(2, "y"), row(1, "x")}));
        assertEquals(Arrays.asList("z", "y", "x"), names(TopLesson.class));
    }

    @Test
    public void copyUrisCopyEachSourceIntoItsSavedTable() {
        List<Class<? extends SQLiteDAO>> sources = Arrays.<Class<? extends SQLiteDAO>>asList(
                Lesson.class, TopLesson.class, NewLesson.class, Section.class);
        for (int i = 0; i < sources.size(); i++) {
            // Source i gets the row with id i+1 and name n0 to n3 in turn.
            mResolver.insert(SQLiteUtils.getBaseUri(sources.get(i)), row(i + 1, "n" + i));
        }
        // Three sources are copied into SavedLesson and one into SavedSection. SavedLesson ends
        // with n0, n1 and n2, so each copy adds its rows rather than replacing the table.
        ServiceUtils.copyTableContents(mResolver, Lesson.class, SavedLesson.class);
        ServiceUtils.copyTableContents(mResolver, TopLesson.class, SavedLesson.class);
        ServiceUtils.copyTableContents(mResolver, NewLesson.class, SavedLesson.class);
        ServiceUtils.copyTableContents(mResolver, Section.class, SavedSection.class);

        assertEquals(Arrays.asList("n0", "n1", "n2"), names(SavedLesson.class));
        assertEquals(Arrays.asList("n3"), names(SavedSection.class));
    }

    @Test
    public void byIdUrisKeepToTheirRowWhateverTheSelection() {
        Uri lessons = SQLiteUtils.getBaseUri(Lesson.class);
        mResolver.insert(lessons, row(1, "a"));
        mResolver.insert(lessons, row(2, "b"));
        // Appending "1" to the table URI addresses the row whose _id is 1.
        Uri first = Uri.withAppendedPath(lessons, "1");
        String either = "name=? OR name=?";
        // The selection matches both rows, yet the by-id URI limits the result to row 1.
        Cursor cursor = mResolver.query(first, null, either, new String[]{"a", "b"}, null);
        assertEquals(1, cursor.getCount());
        cursor.close();
        // The update through the by-id URI renames only row 1 to c, even though the selection
        // would match row 2.
        assertEquals(1, mResolver.update(first, row(1, "c"), either, new String[]{"a", "b"}));
        // The selection now matches c and b, but only row 1 is deleted, which leaves b.
        assertEquals(1, mResolver.delete(first, either, new String[]{"c", "b"}));
        assertEquals(Arrays.asList("b"), names(Lesson.class));
    }

    @Test
    public void unknownUrisAreRefused() {
        // A path under the provider's own authority that names no table.
        Uri unknown = Uri.parse("content://" + SQLiteUtils.getAuthority(Lesson.class).value() + "/nothing");
        Runnable[] calls = {
                () -> mResolver.query(unknown, null, null, null, null),
                () -> mResolver.insert(unknown, row(1, "a")),
                () -> mResolver.bulkInsert(unknown, new ContentValues[]{row(1, "a")}),
                () -> mResolver.update(unknown, row(1, "a"), null, null),
                () -> mResolver.delete(unknown, null, null),
        };
        for (Runnable call : calls) {
            // Each of the five calls must throw SQLiteException. Returning normally fails the test
            // with the URI in the message.
            try {
                call.run();
                fail("accepted " + unknown);
            } catch (SQLiteException expected) {
                // refused
            }
        }
    }
}
