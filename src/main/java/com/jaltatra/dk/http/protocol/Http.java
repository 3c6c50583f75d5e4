package com.jaltatra.dk.http.protocol;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class Http {

    private Http() {
    }

    /**
     * URL-encodes a value as UTF-8, e.g. "a b" gives "a+b".
     */
    public static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

}
