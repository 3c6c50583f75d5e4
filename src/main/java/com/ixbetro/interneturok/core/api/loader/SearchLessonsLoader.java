/*
 * Sends a lesson search as a GET whose URL ApiConfig builds from the query text, and leaves
 * handling of the result to the caller's handler.
 */
package com.ixbetro.interneturok.core.api.loader;

import android.content.Context;

import com.jaltatra.dk.rest.ThreadBasedRestLoader;
import com.jaltatra.dk.rest.handler.RestHandler;
import com.jaltatra.dk.rest.protocol.RestGet;
import com.ixbetro.interneturok.core.api.ApiConfig;
import com.ixbetro.interneturok.core.api.ApiHttpClient;

public class SearchLessonsLoader extends ThreadBasedRestLoader {

    /**
     * This constructor does not check or alter the query before giving it to
     * ApiConfig.getLessonsSearchUrl.
     */
    public SearchLessonsLoader(Context context, String searchQuery, RestHandler handler) {
        super(context,
                new RestGet(ApiConfig.getLessonsSearchUrl(context, searchQuery)),
                handler);
        setHttpClient(ApiHttpClient.getInstance());
    }
}
