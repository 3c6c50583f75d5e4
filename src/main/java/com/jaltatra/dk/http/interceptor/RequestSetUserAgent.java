/*
 * Request hook that sets the User-Agent header to the value the shared HttpContext supplies.
 */
package com.jaltatra.dk.http.interceptor;

import com.jaltatra.dk.http.context.HttpContext;
import com.jaltatra.dk.http.protocol.HttpMethod;

public class RequestSetUserAgent implements RequestInterceptor {

    @Override
    public void onIntercept(HttpMethod request, HttpContext context) {
        // This appends rather than replaces, so any User-Agent already added stays alongside this
        // one.
        request.addHeader("User-Agent", context.getUserAgent());
    }

}
