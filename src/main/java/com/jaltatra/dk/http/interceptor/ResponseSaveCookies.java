/*
 * Response hook that hands the cookies parsed from Set-Cookie headers to the context's cookie
 * manager, keyed by the request URI.
 */
package com.jaltatra.dk.http.interceptor;

import com.jaltatra.dk.http.context.HttpContext;
import com.jaltatra.dk.http.protocol.HttpHead;

public class ResponseSaveCookies implements ResponseInterceptor {

    @Override
    public void onIntercept(HttpHead head, HttpContext context) {
        context.getCookieManager().saveCookies(head.getRequestUri(), head.getCookies());
    }

}
