/*
 * POST request that carries the body given at construction; the one-argument constructor leaves
 * the body null.
 */
package com.jaltatra.dk.http.protocol;

public class HttpPost extends HttpMethod {

    private final HttpBody mBody;

    public HttpPost(String url) {
        this(url, null);
    }

    public HttpPost(String url, HttpBody body) {
        super(HttpMethod.METHOD_POST, url);
        mBody = body;
    }

    @Override
    public HttpBody getBody() {
        return mBody;
    }

}
