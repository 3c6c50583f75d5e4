/*
 * Support-library Loader that produces a Cursor from a REST call. A start on the main thread
 * delivers the stored cursor again or forces a load, which sends the RestMethod's HTTP request
 * through the HttpClient and, when caches are on, also reads stored data on a separate thread.
 * Results and errors from both paths are posted to the main thread, where the newest cursor
 * becomes the stored result and the one it replaced is closed. A reset cancels the request and
 * closes the stored cursor.
 */
package com.jaltatra.dk.rest;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.Loader;

import com.jaltatra.dk.http.AsyncHttpClient;
import com.jaltatra.dk.http.HttpClient;
import com.jaltatra.dk.http.callback.HttpCallback;
import com.jaltatra.dk.http.protocol.HttpHead;
import com.jaltatra.dk.rest.handler.RestHandler;
import com.jaltatra.dk.rest.protocol.RestMethod;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadBasedRestLoader extends Loader<Cursor> {

  /**
   * Results from worker threads pass through this main-looper handler, so mResult is swapped and
   * deliverResult is called on the main thread.
   */
  private static final Handler sUiHandler = new Handler(Looper.getMainLooper());

  /**
   * One shared default client; setHttpClient can replace it for a single loader.
   */
  private static final HttpClient sHttpClient    = AsyncHttpClient.getInstance();
  private static final ThreadFactory sThreadFactory = new RestThreadFactory();

  private final HttpCallback mHttpCallback;
  private final RestHandler  mRestHandler;
  /**
   * Read by onForceLoad, so setHttpClient must be called before loading starts to affect the
   * request.
   */
  private       HttpClient   mHttpClient;
  private final RestMethod   mMethod;
  private       Future<?>    mHttpTask;
  private       Cursor       mResult;
  private       boolean      mUseCaches;

  public ThreadBasedRestLoader(Context context, RestMethod method, RestHandler handler) {
    super(context);
    mHttpCallback = new HttpCallbackImpl();
    mMethod = method;
    mRestHandler = handler;
    mHttpClient = sHttpClient;
  }

  /**
   * With caches on, every forced load also delivers whatever the handler loads from storage, so a
   * stored cursor can arrive before the network result.
   */
  public ThreadBasedRestLoader setUseCaches(boolean use) {
    mUseCaches = use;
    return this;
  }

  public ThreadBasedRestLoader setHttpClient(HttpClient httpClient) {
    mHttpClient = httpClient;
    return this;
  }

  @Override
  public void deliverResult(Cursor data) {
    // An abandoned loader still stores the cursor in mResult; it is not delivered, but it is
    // closed later on replacement or reset.
    if(isAbandoned() == false) super.deliverResult(data);
  }

  @Override
  protected void onStartLoading() {
    if(Looper.myLooper() != Looper.getMainLooper())
      throw new IllegalStateException("LoaderManager.initLoader must be called from 'main' thread");
    // A stored result is delivered again without a new request.
    if(mResult != null) deliverResult(mResult);
    else forceLoad();
  }

  @Override
  protected void onForceLoad() {
    if(mUseCaches) {
      // The cache read runs on its own thread at the same time as the request; whichever result is
      // posted last ends up stored.
      sThreadFactory.newThread(new Runnable() {
        @Override
        public void run() {
          deliverResultInternal(mRestHandler.onLoadInBackground());
        }
      }).start();
    }
    onBeforeRequest(mMethod.toHttpMethod().getRequestUri());
    // The returned Future is kept only so onReset can cancel the request.
    mHttpTask = mHttpClient.execute(mMethod.toHttpMethod().setCallback(mHttpCallback));
  }

  @Override
  protected void onReset() {
    // cancel(true) allows interrupting a request that is still running.
    if(mHttpTask != null) mHttpTask.cancel(true);
    // The stored result is closed and cleared, so a later start loads anew.
    if(mResult != null) mResult.close();
    mResult = null;
  }

  protected void onBeforeRequest(URI uri) {}

  private void deliverResultInternal(final Cursor result) {
    sUiHandler.post(new Runnable() {
      @Override
      public void run() {
        // The result it replaces is closed once the new one is delivered.
        Cursor old = mResult;
        mResult = result;
        deliverResult(result);
        // The identity check keeps a cursor from being closed when the handler returns that same
        // cursor again.
        if(old != null && old != result) old.close();
      }
    });
  }

  private void deliverErrorInternal(final URI uri, final Exception e) {
    sUiHandler.post(new Runnable() {
      @Override
      public void run() {
        mRestHandler.onException(uri, e);
      }
    });
  }

  private final class HttpCallbackImpl implements HttpCallback {
    @Override
    public void onSuccess(HttpHead head, InputStream is) {
      // 200 parses the body, 304 falls back to the handler's stored data, and any other code
      // becomes an error; a 404 gives "Uncaught HTTP code: 404".
      switch(head.getStatusCode()) {
        case HttpURLConnection.HTTP_OK:
          deliverResultInternal(mRestHandler.onReadInBackground(is));
          break;
        case HttpURLConnection.HTTP_NOT_MODIFIED:
          deliverResultInternal(mRestHandler.onLoadInBackground());
          break;
        default:
          deliverErrorInternal(head.getRequestUri(), new IOException("Uncaught HTTP code: " + head.getStatusCode()));
      }
    }

    @Override
    public void onException(URI uri, Exception e) {
      deliverErrorInternal(uri, e);
    }
  }

  private static class RestThreadFactory implements ThreadFactory {
    /**
     * The count is shared by all loaders because the factory is static, so threads are named
     * "RestThread #1", "#2" and so on, each with priority one below normal.
     */
    private final AtomicInteger mCount = new AtomicInteger(1);

    @Override
    public Thread newThread(Runnable runnable) {
      Thread thread = new Thread(runnable);
      thread.setPriority(Thread.NORM_PRIORITY - 1);
      thread.setName("RestThread #" + mCount.getAndIncrement());
      return thread;
    }
  }
}
