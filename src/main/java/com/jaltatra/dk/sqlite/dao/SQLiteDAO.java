/*
 * Base for model objects whose annotated fields map to table columns. getColumns finds and caches
 * those fields per concrete class, toContentValues reads each one into ContentValues, and commit
 * inserts the result through the ContentResolver at the class's base URI. The row id is held here
 * as the _id column, so every subclass inherits it in its column list.
 */
package com.jaltatra.dk.sqlite.dao;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import com.jaltatra.dk.sqlite.SQLiteUtils;
import com.jaltatra.dk.sqlite.scheme.SQLiteColumn;
import com.jaltatra.dk.utils.ReflectUtils;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class SQLiteDAO {

    public static final String SCHEME = "content://";

    /**
     * Shared by all instances and threads, so each concrete class is scanned once and every
     * instance of that class then gets the same list.
     */
    private static final Map<Class<?>, List<Field>> sColumnsCache = new ConcurrentHashMap<Class<?>, List<Field>>();

    /**
     * Declared as the primary key with REPLACE on conflict, and SQLiteScheme writes that clause
     * into the table definition.
     */
    @SQLiteColumn(conflictClause = SQLiteDatabase.CONFLICT_REPLACE, pk = true, value = BaseColumns._ID)
    private int mId;

    private final ContentResolver mContentResolver;

    protected SQLiteDAO(final ContentResolver cr) {
        mContentResolver = cr;
    }

    public int getRowId() {
        return mId;
    }

    public SQLiteDAO setRowId(final int rowId) {
        mId = rowId;
        return this;
    }

    /**
     * Builds the values fresh on each call, so field changes made before commit are what gets
     * sent.
     */
    public Uri commit() {
        return mContentResolver.insert(SQLiteUtils.getBaseUri(getClass()), toContentValues());
    }

    /**
     * @return SQLiteDAO reverse transformation to ContentValues
     */
    public ContentValues toContentValues() {
        final ContentValues values = new ContentValues();

        for (final Field field : getColumns()) {
            final String columnName = SQLiteUtils.getColumnName(field);
            final Object fieldValue = ReflectUtils.getFieldValueOrNull(this, field);
            SQLiteUtils.bindValue(values, columnName, fieldValue);
        }

        // This overrides the _id the loop already bound from mId. A value of 0 means not yet
        // stored, so _id goes in as null and SQLite assigns a new rowid to the INTEGER PRIMARY KEY
        // column; any other value is sent unchanged.
        if (getRowId() == 0) {
            values.putNull(BaseColumns._ID);
        } else {
            values.put(BaseColumns._ID, getRowId());
        }
        return values;
    }

    public List<Field> getColumns() {
        List<Field> fields = sColumnsCache.get(getClass());
        if (fields == null) {
            // Double-checked locking: the second lookup under the lock stops two threads from both
            // scanning the same class, while hits skip the lock entirely.
            synchronized (sColumnsCache) {
                fields = sColumnsCache.get(getClass());
                if (fields == null) {
                    fields = ReflectUtils.getAnnotatedFields(getClass(), SQLiteColumn.class);
                    sColumnsCache.put(getClass(), fields);
                }
            }
        }
        return fields;
    }
}
