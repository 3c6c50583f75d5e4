/*
 * Asks the server for last-modification data on several lessons in one GET, with the URL built
 * from the whole id list. The response goes to an UpdateLessonsHandler on the content resolver.
 */
package com.ixbetro.interneturok.core.api.loader;

import android.content.Context;

import com.jaltatra.dk.rest.ThreadBasedRestLoader;
import com.jaltatra.dk.rest.protocol.RestGet;
import com.ixbetro.interneturok.core.api.ApiConfig;
import com.ixbetro.interneturok.core.api.ApiHttpClient;
import com.ixbetro.interneturok.core.api.handler.UpdateLessonsHandler;

import java.util.List;

public class UpdateLessonLoader extends ThreadBasedRestLoader {

    /**
     * The list goes to ApiConfig as given, and this class does not check it for null, emptiness or
     * duplicates.
     */
    public UpdateLessonLoader(Context context, List<Integer> lessonIds) {
        super(context,
                new RestGet(ApiConfig.getLessonsLastmodUrl(context, lessonIds)),
                new UpdateLessonsHandler(context.getContentResolver()));
        setHttpClient(ApiHttpClient.getInstance());
    }
}
