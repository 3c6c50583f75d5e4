/*
 * Requests one schedule with a GET to the URL from ApiConfig.getScheduleUrl. The two constructors
 * send the same request and differ only in who handles the response.
 */
package com.ixbetro.interneturok.core.api.loader;

import android.content.Context;

import com.jaltatra.dk.rest.ThreadBasedRestLoader;
import com.jaltatra.dk.rest.handler.RestHandler;
import com.jaltatra.dk.rest.protocol.RestGet;
import com.ixbetro.interneturok.core.api.ApiConfig;
import com.ixbetro.interneturok.core.api.ApiHttpClient;
import com.ixbetro.interneturok.core.api.handler.SectionsLessonsHandler;

public class SectionsLoader extends ThreadBasedRestLoader {

    /**
     * The caller's handler decides what happens with the response.
     */
    public SectionsLoader(Context context, int scheduleId, RestHandler handler) {
        super(context,
                new RestGet(ApiConfig.getScheduleUrl(context, scheduleId)),
                handler);
        setHttpClient(ApiHttpClient.getInstance());
    }

    /**
     * Uses a SectionsLessonsHandler keyed by both scheduleId and sectionId. The section id reaches
     * only the handler, never the URL, so loaders for different sections of one schedule fetch the
     * same resource.
     */
    public SectionsLoader(Context context, int scheduleId, int sectionId) {
        super(context,
                new RestGet(ApiConfig.getScheduleUrl(context, scheduleId)),
                new SectionsLessonsHandler(context.getContentResolver(), scheduleId, sectionId));
        setHttpClient(ApiHttpClient.getInstance());
    }
}
