/*
 * Turns validators that ResponseSaveHeaders saved from earlier responses into conditional request
 * headers. A stored last-modified time becomes an If-Modified-Since header written as a GMT date
 * string, and a stored entity tag becomes If-None-Match. Both lookups use the exact request URI as
 * the key, so a response for that same URI must have been seen first.
 */
package com.jaltatra.dk.http.interceptor;

import com.jaltatra.dk.http.context.HttpContext;
import com.jaltatra.dk.http.protocol.HttpMethod;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class RequestSetHeaders implements RequestInterceptor {

    private static final SimpleDateFormat sDateFormat;

    static {
        sDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        sDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    @Override
    public void onIntercept(HttpMethod request, HttpContext context) {
        onSetIfModifiedSince(request, context);
        onSetETag(request, context);
    }

    protected void onSetIfModifiedSince(HttpMethod request, HttpContext context) {
        // The key is the whole URI, query included, so the same path with different query
        // parameters is tracked separately.
        if (ResponseSaveHeaders.IF_MODIFIED_SINCE.containsKey(request.getRequestUri())) {
            // The formatter is shared by the request threads and is not thread-safe.
            synchronized (sDateFormat) {
                request.addHeader("If-Modified-Since",
                        sDateFormat.format(new Date(ResponseSaveHeaders.IF_MODIFIED_SINCE.get(request.getRequestUri()))));
            }
        }
    }

    /**
     * The stored ETag goes back unchanged, exactly as the server's header gave it.
     */
    protected void onSetETag(HttpMethod request, HttpContext context) {
        if (ResponseSaveHeaders.ETAG.containsKey(request.getRequestUri())) {
            request.addHeader("If-None-Match", ResponseSaveHeaders.ETAG.get(request.getRequestUri()));
        }
    }

}
