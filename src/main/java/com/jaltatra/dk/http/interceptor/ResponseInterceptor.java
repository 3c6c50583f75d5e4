/*
 * Contract for hooks that inspect a parsed response head, with the shared context, after a
 * response arrives.
 */
package com.jaltatra.dk.http.interceptor;

import com.jaltatra.dk.http.context.HttpContext;
import com.jaltatra.dk.http.protocol.HttpHead;

public interface ResponseInterceptor {

    void onIntercept(HttpHead head, HttpContext context);

}
