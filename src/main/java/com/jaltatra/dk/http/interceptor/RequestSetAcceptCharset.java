/*
 * Request hook that adds an Accept-Charset header of utf-8 to each request it is given.
 */
package com.jaltatra.dk.http.interceptor;

import com.jaltatra.dk.http.context.HttpContext;
import com.jaltatra.dk.http.protocol.HttpMethod;

public class RequestSetAcceptCharset implements RequestInterceptor {

    @Override
    public void onIntercept(HttpMethod request, HttpContext context) {
        // addHeader appends, so running this twice on one request gives two utf-8 values.
        request.addHeader("Accept-Charset", "utf-8");
    }

}
