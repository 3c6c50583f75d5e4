/*
 * Loads the questions for one lesson with a GET and passes the response to a QuestionsHandler. The
 * same lessonId builds the URL and goes to the handler, so the request and the stored rows always
 * refer to one lesson.
 */
package com.ixbetro.interneturok.core.api.loader;

import android.content.Context;

import com.jaltatra.dk.rest.ThreadBasedRestLoader;
import com.jaltatra.dk.rest.protocol.RestGet;
import com.ixbetro.interneturok.core.api.ApiConfig;
import com.ixbetro.interneturok.core.api.ApiHttpClient;
import com.ixbetro.interneturok.core.api.handler.QuestionsHandler;

public class QuestionsLoader extends ThreadBasedRestLoader {
    public QuestionsLoader(Context context, int lessonId) {
        super(context,
                new RestGet(ApiConfig.getQuestionsUrl(context, lessonId)),
                new QuestionsHandler(context.getContentResolver(), lessonId));
        setHttpClient(ApiHttpClient.getInstance());
    }
}
