/*
 * Deprecated alias of SQLiteDAOFactory that only passes the ContentResolver to its constructor.
 */
package com.jaltatra.dk.sqlite;

import android.content.ContentResolver;

import com.jaltatra.dk.sqlite.dao.SQLiteDAOFactory;

@Deprecated
public class SQLiteModelFactory extends SQLiteDAOFactory {

	public SQLiteModelFactory(final ContentResolver cr) {
		super(cr);
	}

}
