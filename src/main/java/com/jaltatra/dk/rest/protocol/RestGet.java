/*
 * Wraps an HTTP GET for a URI, optionally with form data, and exposes it either as the HTTP method
 * or as an Intent.
 */
package com.jaltatra.dk.rest.protocol;

import android.content.Intent;
import android.net.Uri;

import com.jaltatra.dk.http.protocol.HttpForm;
import com.jaltatra.dk.http.protocol.HttpGet;
import com.jaltatra.dk.http.protocol.HttpMethod;

public class RestGet implements RestMethod {
	private final HttpMethod mHttpMethod;

	public RestGet(final String uri) {
		mHttpMethod = new HttpGet(uri);
	}

	public RestGet(final String uri, final HttpForm form) {
		mHttpMethod = new HttpGet(uri, form);
	}

	@Override
	public HttpMethod toHttpMethod() {
		return mHttpMethod;
	}

	@Override
	public Intent toIntent() {
		final Intent intent = new Intent(ACTION_GET);
		// The Intent carries only the GET action and the request URI as its data, with no extras
		// attached.
		intent.setData(Uri.parse(mHttpMethod.getRequestUri().toString()));
		return intent;
	}

}
