/*
 * Builds a UriMatcher from annotated table classes, registering a base path and an id path for
 * each table, and optionally a relation path between two tables. The codes are the constants that
 * AbstractSQLiteProvider switches on; calls chain, and build returns the matcher itself.
 */
package com.jaltatra.dk.sqlite;

import android.content.UriMatcher;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

public class UriMatcherBuilder {
	public static final int MATCH_BASE = 0x00010001;
	public static final int MATCH_BY_ID = 0x00010002;
	public static final int MATCH_RELATION = 0x00010003;
	public static final int MATCH_QUERY = 0x00010004;

	private final UriMatcher mMatcher;

	public UriMatcherBuilder() {
		// Unmatched URIs make match return NO_MATCH, which lands in the default branch of the
		// provider switches.
		mMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	}

	public UriMatcherBuilder addTable(final Class<?> table) {
		final String authority = SQLiteUtils.getAuthority(table).value();
		final String tableName = SQLiteUtils.getTable(table).value();
		addUri(authority, tableName, MATCH_BASE);
		// # matches only a numeric segment, so items/5 gets MATCH_BY_ID while items/abc matches
		// nothing.
		addUri(authority, tableName + "/#", MATCH_BY_ID);
		return this;
	}

	public UriMatcherBuilder addRelation(final Class<?> table1, final Class<?> table2) {
		final String auth1 = SQLiteUtils.getAuthority(table1).value();
		final String auth2 = SQLiteUtils.getAuthority(table2).value();
		// Both tables must share an authority, because the path is registered under a single
		// authority.
		if(!auth1.equals(auth2)) throw new SQLiteException("Authority mismatch!");
		// Example: tables users and posts register the path users/#/posts.
		addUri(auth1, SQLiteUtils.getTable(table1).value() + "/#/" + SQLiteUtils.getTable(table2).value(), MATCH_RELATION);
		return this;
	}

	public UriMatcherBuilder addUri(final Uri uri, final int code) {
		return addUri(uri.getAuthority(), uri.getPath(), code);
	}

	public UriMatcherBuilder addUri(final String authority, final String path, final int code) {
		mMatcher.addURI(authority, path, code);
		return this;
	}

	public UriMatcher build() {
		// Returns the same matcher instance, so later add calls still change it.
		return mMatcher;
	}

}
