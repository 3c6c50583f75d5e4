/*
 * Provides one process-wide AsyncHttpClient for the API, created lazily through a holder class,
 * with the library's default header interceptors removed. The application adds its own
 * cache-header interceptors to this instance at startup.
 */
package com.ixbetro.interneturok.core.api;

import com.jaltatra.dk.http.AsyncHttpClient;
import com.jaltatra.dk.http.interceptor.RequestSetHeaders;
import com.jaltatra.dk.http.interceptor.ResponseSaveHeaders;

/**
 * Base Http client for api
 *
 */
public class ApiHttpClient extends AsyncHttpClient {

    public static ApiHttpClient getInstance() {
        return Holder.INSTANCE;
    }

    @Override
    protected void onSetupInterceptors() {
        super.onSetupInterceptors();

        // drop the default header interceptors
        removeInterceptor(RequestSetHeaders.class);
        removeInterceptor(ResponseSaveHeaders.class);
    }

    @Override
    protected void finalize() throws Throwable {
        shutdown();
        super.finalize();
    }

    /**
     * Holder for {@link ApiHttpClient}
     *
     */
    private static final class Holder {
        /**
         * The JVM initialises this once, on the first getInstance call.
         */
        private static final ApiHttpClient INSTANCE = new ApiHttpClient();
    }

}
