/*
 * Base for outgoing requests: the method code and URI are fixed at construction, headers collect
 * in a map from name to values, and an optional callback can be attached. Subclasses decide the
 * body: HttpGet has none and HttpPost returns the body it was given. RequestInterceptor
 * implementations add headers through addHeader.
 */
package com.jaltatra.dk.http.protocol;

import com.jaltatra.dk.http.callback.HttpCallback;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class HttpMethod {

    /**
     * Integer method codes passed to the constructor; only these two are defined here.
     */
    public static final int METHOD_GET = 0;
    public static final int METHOD_POST = 1;

    private final int mMethod;
    private final URI mRequestUri;
    private final Map<String, List<String>> mHeaders;
    private HttpCallback mCallback;

    protected HttpMethod(int method, String url) {
        mMethod = method;
        // URI.create throws IllegalArgumentException for a malformed URL, so a bad URL fails when
        // the request is built.
        mRequestUri = URI.create(url);
        // Header names are kept exactly as given, so "Accept" and "accept" become separate
        // entries.
        mHeaders = new HashMap<String, List<String>>();
    }

    public int getMethod() {
        return mMethod;
    }

    public URI getRequestUri() {
        return mRequestUri;
    }

    public HttpMethod addHeader(String name, String... values) {
        if (name == null) {
            throw new IllegalArgumentException("Header name can not be null");
        } else if (values == null) {
            throw new IllegalArgumentException("Header values can not be null");
        }

        // Values append to any list already stored under the name: addHeader("X", "a") followed by
        // addHeader("X", "b", "c") leaves X mapped to [a, b, c]. Passing no values still creates
        // an empty entry.
        List<String> headerValues = mHeaders.get(name);
        if (headerValues == null) {
            headerValues = new ArrayList<String>(values.length * 2);
            mHeaders.put(name, headerValues);
        }
        headerValues.addAll(Arrays.asList(values));
        return this;
    }

    /**
     * Returns the live map, so a caller's changes show up in this request.
     */
    public Map<String, List<String>> getHeaders() {
        return mHeaders;
    }

    public abstract HttpBody getBody();

    public HttpMethod setCallback(HttpCallback cb) {
        mCallback = cb;
        return this;
    }

    public HttpCallback getCallback() {
        return mCallback;
    }

}
