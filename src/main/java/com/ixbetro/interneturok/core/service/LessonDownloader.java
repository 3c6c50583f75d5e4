/*
 * Single shared entry point that turns download and update requests into DownloadService intents
 * through one static ServiceHelper, and lets UI code subscribe to their results. Each start call
 * first rebinds the helper to the context it is given, so the helper always uses the latest one.
 */
package com.ixbetro.interneturok.core.service;

import android.content.Context;
import android.os.Bundle;

import com.ixbetro.interneturok.core.Consts;
import com.ixbetro.interneturok.core.sqlite.Lesson;

public enum LessonDownloader {
    INSTANCE;
    private static final ServiceHelper sServiceHelper = new ServiceHelper();

    public void startDownload(final Context context, final String url, final Lesson lesson) {
        sServiceHelper.setContext(context);
        Bundle data = new Bundle();
        data.putString(Consts.Extra.LESSON_URL, url);
        data.putParcelable(Consts.Extra.FULL_LESSON_TAG, lesson);
        sServiceHelper.newAction(DownloadService.EXTRA_DOWNLOAD_ACTION, data);
    }

    public void startUpdate(final Context context, final Lesson lesson) {
        sServiceHelper.setContext(context);
        Bundle data = new Bundle();
        // Update requests carry only the lesson; no URL is put in the extras.
        data.putParcelable(Consts.Extra.FULL_LESSON_TAG, lesson);
        sServiceHelper.newAction(DownloadService.EXTRA_UPDATE_ACTION, data);
    }

    public void addCallbackListener(final ServiceCallbackListener listener) {
        sServiceHelper.addListener(listener);
    }

    public void removeCallbackListener(final ServiceCallbackListener listener) {
        sServiceHelper.removeListener(listener);
    }
}
