package com.jaltatra.dk.http.protocol;

import java.net.URI;

/**
 * Test helper: a response head with the validators HttpHead.parse would read.
 */
public final class Heads {

    private Heads() {
    }

    public static HttpHead head(String url, long lastModified, String etag) {
        return new HttpHead().setRequestUri(URI.create(url)).setLastModified(lastModified).setETag(etag);
    }
}
