/*
 * Fetches the subject list with a GET to ApiConfig.getSubjectsUrl on a background thread and
 * passes the response to the caller's handler. The request goes through the client from
 * ApiHttpClient.getInstance().
 */
package com.ixbetro.interneturok.core.api.loader;

import android.content.Context;

import com.jaltatra.dk.rest.ThreadBasedRestLoader;
import com.jaltatra.dk.rest.handler.RestHandler;
import com.jaltatra.dk.rest.protocol.RestGet;
import com.ixbetro.interneturok.core.api.ApiConfig;
import com.ixbetro.interneturok.core.api.ApiHttpClient;

/** Класс загрузчика предметов*/
public class SubjectsLoader extends ThreadBasedRestLoader {

    public SubjectsLoader(Context context, RestHandler handler) {
        super(context,
                new RestGet(ApiConfig.getSubjectsUrl(context)),
                handler);
        setHttpClient(ApiHttpClient.getInstance());
    }
}
