/*
 * Callbacks for turning a response stream into a cursor, loading a cursor directly, and reporting
 * request failures.
 */
package com.jaltatra.dk.rest.handler;

import android.database.Cursor;

import java.io.InputStream;
import java.net.URI;

public interface RestHandler {

	public Cursor onReadInBackground(final InputStream is);

	public Cursor onLoadInBackground();

	public void onException(final URI uri, final Exception ex);
}
