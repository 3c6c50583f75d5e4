package com.jaltatra.dk.http.cookie;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the cookies received from each host, a later cookie replacing one of the same name.
 */
public class CookieManager {

    private final Map<String, Map<String, Cookie>> mCookies = new ConcurrentHashMap<String, Map<String, Cookie>>();

    public void saveCookies(URI uri, List<Cookie> cookies) {
        if (cookies.isEmpty()) {
            return;
        }
        Map<String, Cookie> hostCookies = mCookies.get(uri.getHost());
        if (hostCookies == null) {
            hostCookies = new ConcurrentHashMap<String, Cookie>();
            mCookies.put(uri.getHost(), hostCookies);
        }
        for (Cookie cookie : cookies) {
            hostCookies.put(cookie.getName(), cookie);
        }
    }

}
