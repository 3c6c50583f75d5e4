package com.jaltatra.dk.http.protocol;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Name and value pairs of a form; toString gives them encoded and joined, e.g. "a=1&b=x+y".
 */
public class HttpForm {

    private final Map<String, String> mPairs = new LinkedHashMap<String, String>();

    public HttpForm add(String name, String value) {
        mPairs.put(name, value);
        return this;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> pair : mPairs.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(Http.encode(pair.getKey())).append('=').append(Http.encode(pair.getValue()));
        }
        return sb.toString();
    }

}
