/*
 * GET request whose optional form is appended to the URL as a query string; it never carries a
 * body.
 */
package com.jaltatra.dk.http.protocol;

public class HttpGet extends HttpMethod {

    public HttpGet(String url) {
        this(url, null);
    }

    public HttpGet(String url, HttpForm form) {
        super(HttpMethod.METHOD_GET, encodeUrl(url, form));
    }

    private static String encodeUrl(String url, HttpForm form) {
        // Uses "&" when the URL already has a query: "a?x=1" with a form rendering as "y=2" gives
        // "a?x=1&y=2", and "a" gives "a?y=2". The form is joined through its toString.
        return form != null ? url + (url.contains("?") ? "&" : "?") + form : url;
    }

    @Override
    public HttpBody getBody() {
        return null;
    }

}
