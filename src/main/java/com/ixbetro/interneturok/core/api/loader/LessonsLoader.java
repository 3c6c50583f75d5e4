/*
 * Runs a REST method chosen by the caller on the loader's background thread and sends the result
 * to a LessonsHandler built from the app's content resolver and the given content URI.
 */
package com.ixbetro.interneturok.core.api.loader;

import android.content.Context;
import android.net.Uri;

import com.jaltatra.dk.rest.ThreadBasedRestLoader;
import com.jaltatra.dk.rest.handler.RestHandler;
import com.jaltatra.dk.rest.protocol.RestMethod;
import com.ixbetro.interneturok.core.api.ApiHttpClient;
import com.ixbetro.interneturok.core.api.handler.LessonsHandler;

public class LessonsLoader extends ThreadBasedRestLoader {
    /**
     * Protected, so only this package or subclasses choose the method and the target URI.
     */
    protected LessonsLoader(Context context, RestMethod method, Uri contentUri, RestHandler handler) {
        super(context,
                method,
                new LessonsHandler(context.getContentResolver(), contentUri));
        setHttpClient(ApiHttpClient.getInstance());
    }
}
