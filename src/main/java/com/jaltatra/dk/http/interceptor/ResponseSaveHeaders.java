/*
 * Records Last-Modified times and ETags from responses in process-wide maps keyed by request URI;
 * RequestSetHeaders reads these maps to build conditional requests. A newer response for the same
 * URI overwrites the earlier entry, and nothing here removes entries.
 */
package com.jaltatra.dk.http.interceptor;

import android.text.TextUtils;

import com.jaltatra.dk.http.context.HttpContext;
import com.jaltatra.dk.http.protocol.HttpHead;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ResponseSaveHeaders implements ResponseInterceptor {

    /**
     * These are package-private so RequestSetHeaders can read them, and ConcurrentHashMap lets
     * several threads read and write them without outside locking.
     */
    static final Map<URI, Long> IF_MODIFIED_SINCE;
    static final Map<URI, String> ETAG;

    static {
        IF_MODIFIED_SINCE = new ConcurrentHashMap<URI, Long>();
        ETAG = new ConcurrentHashMap<URI, String>();
    }

    @Override
    public void onIntercept(HttpHead head, HttpContext context) {
        onSaveLastModified(head, context);
        onSaveETag(head, context);
    }

    protected void onSaveLastModified(HttpHead head, HttpContext context) {
        // HttpURLConnection reports 0 when Last-Modified is absent, so the positive check skips
        // responses without it.
        if (head.getLastModified() > 0) {
            IF_MODIFIED_SINCE
                    .put(head.getRequestUri(), head.getLastModified());
        }
    }

    protected void onSaveETag(HttpHead head, HttpContext context) {
        // Null or empty ETags are skipped; ConcurrentHashMap would reject a null value anyway.
        if (!TextUtils.isEmpty(head.getETag())) {
            ETAG.put(head.getRequestUri(), head.getETag());
        }
    }

}
