/*
 * Content provider that maps content URIs onto tables of one SQLite database, taking the table
 * name from the first path segment. onCreate obtains the URI matcher and open helper from
 * subclasses, and every public operation matches the URI first, throwing SQLiteException for codes
 * it does not handle. Base URIs act on the whole table, while item URIs narrow the selection to
 * the row whose _id is the last path segment. Writes that change rows notify observers of the
 * request URI, and query cursors watch that same URI, so open cursors learn of changes.
 */
package com.jaltatra.dk.sqlite;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

public abstract class AbstractSQLiteProvider extends ContentProvider {
	/**
	 * Both fields stay null until onCreate runs, and every other method depends on them.
	 */
	private SQLiteOpenHelper mHelper;
	private UriMatcher mUriMatcher;

	@Override
	public boolean onCreate() {
		mUriMatcher = onCreateUriMatcher();
		mHelper = onCreateHelper();
		return true;
	}

	@Override
	public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
		switch (mUriMatcher.match(uri)) {
			case UriMatcherBuilder.MATCH_BASE:
				return queryInternal(uri, projection, selection, selectionArgs, sortOrder);
			case UriMatcherBuilder.MATCH_BY_ID:
				return queryInternal(uri, projection, makeWhereWithId(selection), makeWhereArgsWithId(uri, selectionArgs), sortOrder);
			default:
				throw new SQLiteException("Unknown Uri: " + uri);
		}

	}

	@Override
	public String getType(final Uri uri) {
		switch (mUriMatcher.match(uri)) {
			case UriMatcherBuilder.MATCH_BASE: {
				return "vnd.android.cursor.dir/vnd." + uri.getAuthority() + "." + getTableNameFromUri(uri);
			}
			case UriMatcherBuilder.MATCH_BY_ID: {
				return "vnd.android.cursor.item/vnd." + uri.getAuthority() + "." + getTableNameFromUri(uri);
			}
			default:
				throw new SQLiteException("Unknown Uri: " + uri);
		}
	}

	@Override
	public Uri insert(final Uri uri, final ContentValues values) {
		// Stays the request URI for the item and query cases; only a base insert returns a new row
		// URI.
		Uri result = uri;
		switch (mUriMatcher.match(uri)) {
			case UriMatcherBuilder.MATCH_BASE:
				result = insertInternal(uri, values);
				break;
			case UriMatcherBuilder.MATCH_BY_ID:
				// On an item URI, insert updates the existing row with that _id instead of adding
				// one, and throws if no row changed.
				if (updateInternal(uri, values, makeWhereWithId(null), makeWhereArgsWithId(uri, null)) <= 0) {
					throw new SQLiteException("Failed to insert: " + uri + " with values " + values);
				}
				break;
			case UriMatcherBuilder.MATCH_QUERY:
				// A query match runs a raw statement built from the first path segment and returns
				// the request URI unchanged.
				executeInsertQueryInternal(uri);
				break;
			default:
				throw new SQLiteException("Unknown Uri: " + uri);
		}
		return result;
	}

	@Override
	public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
		int result;
		switch (mUriMatcher.match(uri)) {
			case UriMatcherBuilder.MATCH_BASE:
				result = deleteInternal(uri, selection, selectionArgs);
				break;
			case UriMatcherBuilder.MATCH_BY_ID:
				result = deleteInternal(uri, makeWhereWithId(selection), makeWhereArgsWithId(uri, selectionArgs));
				break;
			default:
				throw new SQLiteException("Unknown Uri: " + uri);
		}
		return result;
	}

	@Override
	public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
		int result;
		switch (mUriMatcher.match(uri)) {
			case UriMatcherBuilder.MATCH_BASE:
				result = updateInternal(uri, values, selection, selectionArgs);
				break;
			case UriMatcherBuilder.MATCH_BY_ID:
				result = updateInternal(uri, values, makeWhereWithId(selection), makeWhereArgsWithId(uri, selectionArgs));
				break;
			default:
				throw new SQLiteException("Unknown Uri: " + uri);
		}
		return result;
	}

	@Override
	public int bulkInsert(final Uri uri, final ContentValues[] values) {
		switch (mUriMatcher.match(uri)) {
			case UriMatcherBuilder.MATCH_BY_ID:
			case UriMatcherBuilder.MATCH_BASE:
				return bulkInsertInternal(uri, values);
			default:
				throw new SQLiteException("Unknown Uri: " + uri);
		}
	}


	/**
	 * Called once from onCreate; the helper it returns supplies every database used here.
	 */
	protected abstract SQLiteOpenHelper onCreateHelper();

	/**
	 * Called once from onCreate, before the helper is created; its codes must be the
	 * UriMatcherBuilder constants for the switches to work.
	 */
	protected abstract UriMatcher onCreateUriMatcher();


	protected String getTableNameFromUri(final Uri uri) {
		return uri.getPathSegments().get(0);
	}

	private Cursor queryInternal(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
		final Cursor cursor = mHelper.getReadableDatabase().query(
				getTableNameFromUri(uri), projection,
				selection, selectionArgs,
				null, null,
				sortOrder);
		// Makes the cursor watch this URI, the same URI the write paths pass to notifyChange.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	private Uri insertInternal(final Uri uri, final ContentValues values) {
		final long id = mHelper.getWritableDatabase().insert(getTableNameFromUri(uri), null, values);
		// SQLiteDatabase.insert returns -1 on failure, and any id not above zero is treated as a
		// failure.
		if (id <= 0) {
			throw new SQLiteException("Failed to insert: " + uri + " with values " + values);
		}
		final Uri result = ContentUris.withAppendedId(uri, id);
		// Observers of the base URI are notified, not observers of the new row URI.
		getContext().getContentResolver().notifyChange(uri, null);
		return result;
	}

	private int deleteInternal(final Uri uri, final String selection, final String[] selectionArgs) {
		final int result = mHelper.getWritableDatabase().delete(getTableNameFromUri(uri), selection, selectionArgs);
		// Observers are notified only when at least one row was deleted.
		if (result > 0) getContext().getContentResolver().notifyChange(uri, null);
		return result;
	}

	private int updateInternal(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
		final int result = mHelper.getWritableDatabase().update(getTableNameFromUri(uri), values, selection, selectionArgs);
		if (result > 0) getContext().getContentResolver().notifyChange(uri, null);
		return result;
	}

	private int bulkInsertInternal(final Uri uri, final ContentValues[] values) {
		int result = 0;
		final SQLiteDatabase db = mHelper.getWritableDatabase();
		try {
			// One transaction covers all rows, so they commit together, or none do if an exception
			// escapes the loop.
			db.beginTransaction();
			for (final ContentValues value : values) {
				final long id = db.insert(getTableNameFromUri(uri), null, value);
				// A row whose insert fails returns -1 and is skipped and left out of the count
				// without ending the transaction.
				if (id > 0) result++;
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			// Runs after the transaction ends, even when an exception is propagating, and only if
			// some insert was counted.
			if (result > 0) getContext().getContentResolver().notifyChange(uri, null);
		}
		return result;
	}

	private void executeInsertQueryInternal(final Uri uri) {
		final SQLiteDatabase db = mHelper.getWritableDatabase();
		db.execSQL("INSERT OR REPLACE INTO " + uri.getPathSegments().get(0));
	}

	private String makeWhereWithId(final String selection) {
		// A null or empty selection gives just the id clause; otherwise the caller's clause is
		// wrapped in parentheses so an OR inside it cannot widen the id match.
		if (TextUtils.isEmpty(selection)) return "_id=?";
		return "_id=? AND (" + selection + ")";
	}

	private String[] makeWhereArgsWithId(final Uri uri, final String[] selectionArgs) {
		String[] newSelectionArgs;
		if (selectionArgs != null) {
			newSelectionArgs = new String[selectionArgs.length + 1];
			// The id goes first to line up with the leading _id=? placeholder, and the caller's
			// args follow in their original order.
			newSelectionArgs[0] = uri.getLastPathSegment();
			System.arraycopy(selectionArgs, 0, newSelectionArgs, 1, selectionArgs.length);
		} else {
			newSelectionArgs = new String[]{uri.getLastPathSegment()};
		}
		return newSelectionArgs;
	}

}
