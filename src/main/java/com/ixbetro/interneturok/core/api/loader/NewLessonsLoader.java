/*
 * Fetches the new-lessons list with a GET to the URL from ApiConfig.getNewLessonsUrl, passes the
 * response to the caller's handler, and uses the client from ApiHttpClient.getInstance().
 */
package com.ixbetro.interneturok.core.api.loader;

import android.content.Context;

import com.jaltatra.dk.rest.ThreadBasedRestLoader;
import com.jaltatra.dk.rest.handler.RestHandler;
import com.jaltatra.dk.rest.protocol.RestGet;
import com.ixbetro.interneturok.core.api.ApiConfig;
import com.ixbetro.interneturok.core.api.ApiHttpClient;

public class NewLessonsLoader extends ThreadBasedRestLoader {
    public NewLessonsLoader(Context context, RestHandler handler) {
        super(context,
                new RestGet(ApiConfig.getNewLessonsUrl(context)),
                handler);
        setHttpClient(ApiHttpClient.getInstance());
    }
}
