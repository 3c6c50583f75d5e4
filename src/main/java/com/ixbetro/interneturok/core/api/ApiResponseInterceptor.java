/*
 * Records the Last-Modified time and ETag of each API response in the http_cache table, keyed by
 * request URL. ApiRequestInterceptor sends these values back on later requests. Responses that
 * carry neither value leave the table unchanged.
 */
package com.ixbetro.interneturok.core.api;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.text.TextUtils;

import com.jaltatra.dk.http.context.HttpContext;
import com.jaltatra.dk.http.interceptor.ResponseInterceptor;
import com.jaltatra.dk.http.protocol.HttpHead;
import com.jaltatra.dk.sqlite.SQLiteUtils;
import com.ixbetro.interneturok.core.sqlite.HttpCache;

public class ApiResponseInterceptor implements ResponseInterceptor {
    private static final Uri sCacheUri = SQLiteUtils.getBaseUri(HttpCache.class);

    private final ContentResolver mContentResolver;

    public ApiResponseInterceptor(ContentResolver contentResolver) {
        mContentResolver = contentResolver;
    }

    @Override
    public void onIntercept(HttpHead httpMessage, HttpContext httpContext) {
        ContentValues values = new ContentValues();
        values.put("url", httpMessage.getRequestUri().toString());

        if (httpMessage.getLastModified() > 0)
            values.put("last_modified", httpMessage.getLastModified());

        if (!TextUtils.isEmpty(httpMessage.getETag()))
            values.put("etag", httpMessage.getETag());

        // The code updates first and inserts only when no row matched, so a URL already present
        // gets no second row. A response carrying only one of the two values leaves the other
        // stored column as it was.
        if (values.containsKey("last_modified") || values.containsKey("etag")) {
            int count = mContentResolver.update(sCacheUri, values, "url=?",
                    new String[]{httpMessage.getRequestUri().toString()});
            if (count < 1)
                mContentResolver.insert(sCacheUri, values);
        }
    }
}
