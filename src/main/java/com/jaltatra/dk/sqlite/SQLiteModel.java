/*
 * Deprecated adapter over SQLiteDAO whose getId and collectValues simply forward to getRowId and
 * toContentValues.
 */
package com.jaltatra.dk.sqlite;

import android.content.ContentResolver;
import android.content.ContentValues;

import com.jaltatra.dk.sqlite.dao.SQLiteDAO;

@Deprecated
public abstract class SQLiteModel extends SQLiteDAO {

	protected SQLiteModel(final ContentResolver cr) {
		super(cr);
	}

	public int getId() {
		return getRowId();
	}

	protected ContentValues collectValues() {
		return toContentValues();
	}

}
