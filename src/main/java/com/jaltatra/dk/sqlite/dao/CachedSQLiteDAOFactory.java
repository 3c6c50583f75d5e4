/*
 * Keeps each DAO built from a cursor row in a map keyed by model class and row id, so a later
 * request for the same row returns the object already built instead of binding the cursor again.
 * Rows not yet seen fall through to the parent factory, and only non-null results are stored.
 */
package com.jaltatra.dk.sqlite.dao;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.BaseColumns;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CachedSQLiteDAOFactory extends SQLiteDAOFactory {

    private final Map<String, SQLiteDAO> mModelCache;

    public CachedSQLiteDAOFactory(final ContentResolver cr) {
        super(cr);
        mModelCache = new ConcurrentHashMap<String, SQLiteDAO>();
    }

    @Override
    public <T extends SQLiteDAO> T getInstance(final Cursor cursor, final Class<T> model) {
        final SQLiteDAO dao;
        String key = makeKey(cursor, model);
        // A hit returns the cached object as it is, and values now in the cursor are not read into
        // it again.
        if (mModelCache.containsKey(key)) {
            dao = mModelCache.get(key);
        } else {
            dao = super.getInstance(cursor, model);
            // ConcurrentHashMap rejects null values, so failed instantiations are not cached
            if (dao != null) {
                mModelCache.put(key, dao);
            }
        }
        return (T) dao;
    }

    private String makeKey(final Cursor cursor, final Class<?> model) {
        // The cursor must contain the _id column, or getColumnIndexOrThrow throws
        // IllegalArgumentException; for example, model Book at _id 7 gives the key
        // "sqlite:Book:7".
        int id = cursor.getInt(cursor.getColumnIndexOrThrow(BaseColumns._ID));
        StringBuilder keyBuilder = new StringBuilder();
        keyBuilder.append("sqlite:").append(model.getSimpleName()).append(":").append(id);
        return keyBuilder.toString();
    }
}
