/*
 * Runs each intent given to startService on a fixed-size thread pool instead of one worker thread,
 * and stops the service once no intent is still in progress. onCreate sizes the pool from the
 * subclass's setupConfigurator, onStartCommand counts the intent in and queues it, and the pooled
 * task calls onHandleIntent and counts it out. The counter and the last start id are shared
 * between the main thread and pool threads under the service's own lock.
 */
package com.ixbetro.interneturok.core.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Like an IntentService, but hands each started intent to onHandleIntent on a pool of threads and
 * stops itself once the last started intent is done.
 */
public abstract class AbstractThreadPoolIntentService extends Service {

    private ExecutorService mExecutor;
    private int mRunning;
    private int mLastStartId;

    /**
     * Describes the pool the intents run on.
     */
    protected static final class PoolConfigurator {
        private final int mThreads;

        private PoolConfigurator(int threads) {
            mThreads = threads;
        }
    }

    protected static PoolConfigurator asFixedThreadPool(int threads) {
        return new PoolConfigurator(threads);
    }

    protected abstract PoolConfigurator setupConfigurator();

    /**
     * Runs on a pool thread.
     */
    protected abstract void onHandleIntent(Intent intent);

    @Override
    public void onCreate() {
        super.onCreate();
        mExecutor = Executors.newFixedThreadPool(setupConfigurator().mThreads);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        synchronized (this) {
            mRunning++;
            mLastStartId = startId;
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    onHandleIntent(intent);
                } finally {
                    synchronized (AbstractThreadPoolIntentService.this) {
                        if (--mRunning == 0) {
                            // stopSelf with the latest start id stops the service only if no newer
                            // start arrived meanwhile, so a start racing the last finish keeps it
                            // alive.
                            stopSelf(mLastStartId);
                        }
                    }
                }
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        mExecutor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
