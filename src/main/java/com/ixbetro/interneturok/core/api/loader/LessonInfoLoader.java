/*
 * Builds a background REST GET for one lesson's info, with the URL made by ApiConfig from the
 * given id, and passes the response to the caller's handler.
 */
package com.ixbetro.interneturok.core.api.loader;

import android.content.Context;

import com.jaltatra.dk.rest.ThreadBasedRestLoader;
import com.jaltatra.dk.rest.handler.RestHandler;
import com.jaltatra.dk.rest.protocol.RestGet;
import com.ixbetro.interneturok.core.api.ApiConfig;
import com.ixbetro.interneturok.core.api.ApiHttpClient;

public class LessonInfoLoader extends ThreadBasedRestLoader {

    public LessonInfoLoader(Context context, int id, RestHandler handler) {
        super(context,
                new RestGet(ApiConfig.getLessonInfoUrl(context, id)),
                handler);
        // This call can only follow super, so the loader takes the client from
        // ApiHttpClient.getInstance() once construction of the base is done.
        setHttpClient(ApiHttpClient.getInstance());
    }
}
