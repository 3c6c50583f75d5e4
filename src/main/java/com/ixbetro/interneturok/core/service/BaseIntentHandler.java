/*
 * Defines how a service intent handler runs: execute stores the result receiver, then hands the
 * intent to the subclass's doExecute, which reports progress and outcome through sendUpdate. The
 * last code sent is kept so getResult can return it afterwards.
 */
package com.ixbetro.interneturok.core.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

/**
 * Base class for handling intents delivered to service.
 */
public abstract class BaseIntentHandler {

    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_FAILURE = 1;
    public static final int RESULT_PROGRESS = 2;
    public static final int RESULT_UNDETERMINED = -1;
    /**
     * Stays RESULT_UNDETERMINED until the first sendUpdate; after that it holds the most recent
     * code sent.
     */
    private int mResult = RESULT_UNDETERMINED;
    private ResultReceiver mCallback;

    public BaseIntentHandler() {
    }

    public final void execute(final Intent intent, final Context context, final ResultReceiver callback) {
        mCallback = callback;
        doExecute(intent, context, callback);
    }

    public int getResult() {
        return mResult;
    }

    protected void sendUpdate(final int resultCode, final Bundle data) {
        mResult = resultCode;
        if (mCallback != null) {
            mCallback.send(resultCode, data);
        }
    }

    protected abstract void doExecute(Intent intent, Context context, ResultReceiver callback);
}
