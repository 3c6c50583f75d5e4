/*
 * Wraps an HTTP POST with an optional body and exposes it either as the HTTP method or as an
 * Intent.
 */
package com.jaltatra.dk.rest.protocol;

import android.content.Intent;
import android.net.Uri;

import com.jaltatra.dk.http.protocol.HttpBody;
import com.jaltatra.dk.http.protocol.HttpMethod;
import com.jaltatra.dk.http.protocol.HttpPost;

public class RestPost implements RestMethod {
	private final HttpMethod mHttpMethod;

	public RestPost(final String uri) {
		// A null body gives a POST without a body, and toIntent then adds no body extra.
		this(uri, null);
	}

	public RestPost(final String uri, final HttpBody body) {
		mHttpMethod = new HttpPost(uri, body);
	}

	@Override
	public HttpMethod toHttpMethod() {
		return mHttpMethod;
	}

	@Override
	public Intent toIntent() {
		final Intent intent = new Intent(ACTION_POST);
		intent.setData(Uri.parse(mHttpMethod.getRequestUri().toString()));
		if(mHttpMethod.getBody() != null) {
			// The body is attached as bytes under EXTRA_BODY only when one exists.
			intent.putExtra(EXTRA_BODY, mHttpMethod.getBody().toByteArray());
		}
		return intent;
	}

}
