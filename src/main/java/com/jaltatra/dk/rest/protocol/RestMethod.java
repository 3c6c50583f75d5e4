/*
 * Shared shape of REST requests: each converts to an HTTP method or to an Intent, using the action
 * and extra keys declared here.
 */
package com.jaltatra.dk.rest.protocol;

import android.content.Intent;

import com.jaltatra.dk.http.protocol.HttpMethod;

public interface RestMethod {
	public static final String ACTION_GET = "com.jaltatra.dk.rest.GET";
	public static final String ACTION_POST = "com.jaltatra.dk.rest.POST";
	public static final String EXTRA_BODY = "com.jaltatra.dk.rest.BODY";

	public HttpMethod toHttpMethod();

	public Intent toIntent();

}
