/*
 * Parses a response stream into rows, stores them through a ContentResolver, then returns a cursor
 * over the stored data. onReadInBackground gets lists of values keyed by content Uri from the
 * subclass parser and bulk-inserts each list into its Uri, calling the before and after hooks
 * around each insert. It finishes by calling onLoadInBackground to produce the result.
 */
package com.jaltatra.dk.rest.handler;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.io.InputStream;
import java.net.URI;
import java.util.List;
import java.util.Map;

public abstract class AbstractSQLiteSyncHandler implements RestHandler {
	private final ContentResolver mContentResolver;

	public AbstractSQLiteSyncHandler(final ContentResolver cr) {
		mContentResolver = cr;
	}

	public ContentResolver getContentResolver() {
		return mContentResolver;
	}

	@Override
	public final Cursor onReadInBackground(final InputStream is) {
		final Map<Uri, List<ContentValues>> data = onParseInBackground(is);
		// A null map skips all storing, but the cursor is still loaded.
		if(data != null) {
			for(final Map.Entry<Uri, List<ContentValues>> entry : data.entrySet()) {
				final Uri uri = entry.getKey();
				final ContentValues[] values = new ContentValues[entry.getValue().size()];
				entry.getValue().toArray(values);

				onBeforeUpdateInBackground(uri, values);
				// The count is whatever the provider reports as inserted, and it is handed to the
				// after hook.
				final int affected = mContentResolver.bulkInsert(entry.getKey(), values);
				onAfterUpdateInBackground(uri, affected);
			}
		}
		return onLoadInBackground();
	}

	@Override
	public void onException(final URI uri, final Exception ex) {}

	protected void onBeforeUpdateInBackground(final Uri uri, final ContentValues[] values) {}

	protected void onAfterUpdateInBackground(final Uri uri, final int affected) {}

	protected abstract Map<Uri, List<ContentValues>> onParseInBackground(final InputStream is);

	@Override
	public abstract Cursor onLoadInBackground();
}
