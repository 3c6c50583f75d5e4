/*
 * Fetches the top-lessons list with a GET to ApiConfig.getTopLessonsUrl and passes the response to
 * the caller's handler, using the client from ApiHttpClient.getInstance().
 */
package com.ixbetro.interneturok.core.api.loader;

import android.content.Context;

import com.jaltatra.dk.rest.ThreadBasedRestLoader;
import com.jaltatra.dk.rest.handler.RestHandler;
import com.jaltatra.dk.rest.protocol.RestGet;
import com.ixbetro.interneturok.core.api.ApiConfig;
import com.ixbetro.interneturok.core.api.ApiHttpClient;

public class TopLessonsLoader extends ThreadBasedRestLoader {

    public TopLessonsLoader(Context context, RestHandler handler) {
        super(context,
                new RestGet(ApiConfig.getTopLessonsUrl(context)),
                handler);
        setHttpClient(ApiHttpClient.getInstance());
    }
}
