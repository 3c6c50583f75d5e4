/*
 * Dispatches each incoming intent by its action to a fresh handler, passing along the
 * ResultReceiver the caller put in the extras. The download action goes to
 * DownloadLessonIntentHandler and the update action to UpdateLessonIntentHandler; any other action
 * is ignored.
 */
package com.ixbetro.interneturok.core.service;

import android.content.Intent;
import android.os.ResultReceiver;

public class DownloadService extends AbstractThreadPoolIntentService {
    public static final String EXTRA_DOWNLOAD_ACTION = "actionDownload";
    public static final String EXTRA_UPDATE_ACTION = "actionUpdate";
    public static final String EXTRA_STATUS_RECEIVER = "statusReceiver";

    @Override
    protected PoolConfigurator setupConfigurator() {
        return asFixedThreadPool(5);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        ResultReceiver resultReceiver = fetchReceiver(intent);

        if (EXTRA_DOWNLOAD_ACTION.equals(action)) {
            // A new handler is made per intent because DownloadLessonIntentHandler keeps
            // per-download state in instance fields.
            new DownloadLessonIntentHandler().execute(intent, getBaseContext(), resultReceiver);
        } else if (EXTRA_UPDATE_ACTION.equals(action)) {
            new UpdateLessonIntentHandler().execute(intent, getBaseContext(), resultReceiver);
        }
    }

    private ResultReceiver fetchReceiver(Intent intent) {
        return intent.getParcelableExtra(EXTRA_STATUS_RECEIVER);
    }

}
