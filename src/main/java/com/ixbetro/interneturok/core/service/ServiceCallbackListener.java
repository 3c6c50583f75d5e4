package com.ixbetro.interneturok.core.service;

import android.content.Intent;
import android.os.Bundle;

/**
 * Interface for receiving updates from {@link com.ixbetro.interneturok.core.service.DownloadService}.
 */
public interface ServiceCallbackListener {
    /**
     * Callback, which is fired when new status update arrives.
     *
     * @param requestId    ID of request, created by newAction method.
     * @param requestIntent Intent, which was delivered to start request.
     * @param resultCode   One of {@link BaseIntentHandler#RESULT_SUCCESS}, {@link BaseIntentHandler#RESULT_FAILURE}, {@link BaseIntentHandler#RESULT_PROGRESS}.
     * @param data         Result data
     */
    void onResult(int requestId, Intent requestIntent, int resultCode, Bundle data);
}
