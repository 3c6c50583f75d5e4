/*
 * Deprecated factory that keeps the base constructor but sends every getInstance call to a
 * CachedSQLiteDAOFactory built on the same ContentResolver.
 */
package com.jaltatra.dk.sqlite;

import android.content.ContentResolver;
import android.database.Cursor;

import com.jaltatra.dk.sqlite.dao.CachedSQLiteDAOFactory;
import com.jaltatra.dk.sqlite.dao.SQLiteDAO;

@Deprecated
public class CachedSQLiteModelFactory extends SQLiteModelFactory {
	private final CachedSQLiteDAOFactory mFactory;

	public CachedSQLiteModelFactory(final ContentResolver cr) {
		super(cr);
		mFactory = new CachedSQLiteDAOFactory(cr);
	}

	@Override
	public <T extends SQLiteDAO> T getInstance(final Cursor cursor, final Class<T> model) {
		return mFactory.getInstance(cursor, model);
	}

}
