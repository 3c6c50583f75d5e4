/*
 * Adds conditional-request headers to outgoing API requests using the http_cache table. It looks
 * up the row whose url equals the request URI. When a row is found, it sends the stored
 * last-modified time as If-Modified-Since and the stored ETag as If-None-Match.
 * ApiResponseInterceptor writes those rows.
 */
package com.ixbetro.interneturok.core.api;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.jaltatra.dk.http.context.HttpContext;
import com.jaltatra.dk.http.interceptor.RequestInterceptor;
import com.jaltatra.dk.http.protocol.HttpMethod;
import com.jaltatra.dk.sqlite.SQLiteUtils;
import com.ixbetro.interneturok.core.sqlite.HttpCache;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class ApiRequestInterceptor implements RequestInterceptor {
    private static final Uri sCacheUri = SQLiteUtils.getBaseUri(HttpCache.class);
    /**
     * HTTP date format in GMT; Locale.US keeps day and month names in English whatever the device
     * locale is.
     */
    private static final SimpleDateFormat sDateFormat = new SimpleDateFormat(
            "EEE, dd MMM yyyy HH:mm:ss z", Locale.US);

    static {
        sDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    private final ContentResolver mContentResolver;

    public ApiRequestInterceptor(ContentResolver contentResolver) {
        mContentResolver = contentResolver;
    }

    @Override
    public void onIntercept(HttpMethod httpRequest, HttpContext httpContext) {
        // The projection order fixes the column indexes used below: 0 is last_modified and 1 is
        // etag. Only the first matching row is read.
        Cursor cursor = mContentResolver.query(sCacheUri, new String[]{"last_modified",
                        "etag", "url"}, "url=?",
                new String[]{httpRequest.getRequestUri().toString()}, null);

        try {
            if (cursor.moveToFirst()) {
                long lastModified = cursor.getLong(0);
                // A stored value of 0 or less means no time was saved, so no If-Modified-Since
                // header is sent.
                if (lastModified > 0) {
                    // The formatter is shared by the request threads and is not thread-safe.
                    synchronized (sDateFormat) {
                        httpRequest.addHeader("If-Modified-Since", sDateFormat.format(lastModified));
                    }
                }

                String etag = cursor.getString(1);
                if (!TextUtils.isEmpty(etag))
                    httpRequest.addHeader("If-None-Match", etag);
            }
        } finally {
            // Closing in finally releases the cursor even if adding a header throws.
            cursor.close();
        }
    }
}
