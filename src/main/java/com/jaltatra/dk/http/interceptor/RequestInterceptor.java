/*
 * Contract for hooks that change an outgoing request, given the shared HTTP context.
 */
package com.jaltatra.dk.http.interceptor;

import com.jaltatra.dk.http.context.HttpContext;
import com.jaltatra.dk.http.protocol.HttpMethod;

public interface RequestInterceptor {

    void onIntercept(HttpMethod request, HttpContext context);

}
