package com.jaltatra.dk.http.context;

import com.jaltatra.dk.http.cookie.CookieManager;

/**
 * What a client's interceptors share: the user agent and the cookies received so far.
 */
public class HttpContext {

    private final String mUserAgent;
    private final CookieManager mCookieManager = new CookieManager();

    public HttpContext(String userAgent) {
        mUserAgent = userAgent;
    }

    public String getUserAgent() {
        return mUserAgent;
    }

    public CookieManager getCookieManager() {
        return mCookieManager;
    }

}
