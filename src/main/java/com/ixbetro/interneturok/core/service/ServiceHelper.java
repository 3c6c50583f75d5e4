/*
 * Tracks requests sent to DownloadService and passes their results on to registered listeners.
 * newAction takes the next id, builds an intent carrying a ResultReceiver bound to that id,
 * records the intent as pending and starts the service. Results for a pending id go to every
 * non-null listener. A success or failure code also ends the request, so later codes for that id
 * are dropped. setContext must be called before newAction.
 */
package com.ixbetro.interneturok.core.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Helper class, which allows easy communication with {@link com.ixbetro.interneturok.core.service.DownloadService} and handling of result.
 */
public class ServiceHelper {

    private final List<ServiceCallbackListener> mCallbackListeners;
    private final AtomicInteger mIdCounter;
    /**
     * Maps each request id to the intent that started it; an entry lives from runRequest until a
     * final result arrives.
     */
    private final SparseArray<Intent> mPendingActivities;
    private Context mContext;

    public ServiceHelper() {
        mCallbackListeners = new ArrayList<ServiceCallbackListener>();
        mIdCounter = new AtomicInteger();
        mPendingActivities = new SparseArray<Intent>();
    }

    public void setContext(final Context context) {
        mContext = context;
    }

    public void addListener(final ServiceCallbackListener listener) {
        mCallbackListeners.add(listener);
    }

    public void removeListener(final ServiceCallbackListener listener) {
        mCallbackListeners.remove(listener);
    }

    public boolean isPending(final int requestId) {
        return mPendingActivities.get(requestId) != null;
    }


    /**
     * Creates a new request with a given action and with extras, handles all ID generation and request mapping.
     *
     * @param action {@link DownloadService#EXTRA_DOWNLOAD_ACTION} or {@link DownloadService#EXTRA_UPDATE_ACTION}.
     * @param extras Intent extras
     * @return ID of request
     */
    public int newAction(final String action, final Bundle extras) {
        int requestId = createId();
        Intent intent = newIntent(mContext, action, requestId);
        intent.putExtras(extras);
        return runRequest(requestId, intent);
    }

    private boolean isFinished(final int resultCode) {
        return resultCode == BaseIntentHandler.RESULT_SUCCESS || resultCode == BaseIntentHandler.RESULT_FAILURE;
    }

    private Intent newIntent(final Context context, final String action, final int requestId) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction(action);
        // new Handler() binds to the looper of the thread calling newAction, so results are
        // delivered on that thread, which must have a looper.
        intent.putExtra(DownloadService.EXTRA_STATUS_RECEIVER, new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(final int resultCode, final Bundle resultData) {
                // Read before any removal so that listeners of a final result still get the
                // request intent.
                Intent requestIntent = mPendingActivities.get(requestId);
                if (isPending(requestId)) {
                    if (isFinished(resultCode)) {
                        mPendingActivities.remove(requestId);
                    }
                    for (ServiceCallbackListener callbackListener : mCallbackListeners) {
                        if (callbackListener != null) {
                            callbackListener.onResult(requestId, requestIntent, resultCode, resultData);
                        }
                    }
                }
            }
        });
        return intent;
    }

    private int createId() {
        // Ids start at 0 and increase by one per request; for example, the third newAction gets 2.
        return mIdCounter.getAndIncrement();
    }

    private int runRequest(final int requestId, final Intent intent) {
        // Recorded before startService so that a result arriving right away already finds its id
        // pending. Rising ids also suit SparseArray.append, which is fastest when keys grow.
        mPendingActivities.append(requestId, intent);
        mContext.startService(intent);
        return requestId;
    }
}
