/*
 * Sends HTTP requests, one per pool task, over HttpURLConnection and reports the result to each
 * request's callback. A single instance, built lazily, installs default interceptors at
 * construction. Request interceptors may alter the method before its headers and body go out, and
 * response interceptors read the parsed head before the body is handed over. Both interceptor sets
 * share one HttpContext holding the user agent and a cookie store for all requests.
 */
package com.jaltatra.dk.http;

import com.jaltatra.dk.http.callback.HttpCallback;
import com.jaltatra.dk.http.context.HttpContext;
import com.jaltatra.dk.http.interceptor.RequestInterceptor;
import com.jaltatra.dk.http.interceptor.RequestSetAcceptCharset;
import com.jaltatra.dk.http.interceptor.RequestSetHeaders;
import com.jaltatra.dk.http.interceptor.RequestSetUserAgent;
import com.jaltatra.dk.http.interceptor.ResponseInterceptor;
import com.jaltatra.dk.http.interceptor.ResponseSaveCookies;
import com.jaltatra.dk.http.interceptor.ResponseSaveHeaders;
import com.jaltatra.dk.http.protocol.HttpBody;
import com.jaltatra.dk.http.protocol.HttpHead;
import com.jaltatra.dk.http.protocol.HttpMethod;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs each request on a pool thread over HttpURLConnection: request interceptors, headers, body,
 * then the response interceptors and the callback. Interceptors are kept by class, so adding one
 * of a class already there replaces it.
 */
public class AsyncHttpClient implements HttpClient {

    /**
     * Insertion order sets the run order; replacing an interceptor of a class already present
     * keeps its original place, as LinkedHashMap does on put of an existing key.
     */
    private final Map<Class<?>, RequestInterceptor> mRequestInterceptors = new LinkedHashMap<Class<?>, RequestInterceptor>();
    private final Map<Class<?>, ResponseInterceptor> mResponseInterceptors = new LinkedHashMap<Class<?>, ResponseInterceptor>();
    /**
     * A cached pool adds threads as requests overlap and reuses idle ones, so the number of
     * concurrent requests is not capped.
     */
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    /**
     * The user agent is read from the http.agent system property once; the context is shared by
     * every request of this client.
     */
    private final HttpContext mContext = new HttpContext(System.getProperty("http.agent"));

    public static AsyncHttpClient getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * The defaults are installed during construction, so an override of onSetupInterceptors runs
     * before the subclass's own field initializers.
     */
    protected AsyncHttpClient() {
        onSetupInterceptors();
    }

    /**
     * Installs the default interceptors.
     */
    protected void onSetupInterceptors() {
        addInterceptor(new RequestSetAcceptCharset());
        addInterceptor(new RequestSetUserAgent());
        addInterceptor(new RequestSetHeaders());
        addInterceptor(new ResponseSaveCookies());
        addInterceptor(new ResponseSaveHeaders());
    }

    public synchronized void addInterceptor(RequestInterceptor interceptor) {
        mRequestInterceptors.put(interceptor.getClass(), interceptor);
    }

    public synchronized void addInterceptor(ResponseInterceptor interceptor) {
        mResponseInterceptors.put(interceptor.getClass(), interceptor);
    }

    /**
     * One class key is removed from both maps, whichever kind it was added as.
     */
    public synchronized void removeInterceptor(Class<?> interceptorClass) {
        mRequestInterceptors.remove(interceptorClass);
        mResponseInterceptors.remove(interceptorClass);
    }

    public void shutdown() {
        // Running requests are interrupted, and later execute calls are rejected by the executor
        // with RejectedExecutionException.
        mExecutor.shutdownNow();
    }

    @Override
    public Future<?> execute(final HttpMethod method) {
        // Failures reach the callback rather than the Future, since perform catches every
        // Exception; the Future only tells completion or allows cancellation.
        return mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                perform(method);
            }
        });
    }

    private void perform(HttpMethod method) {
        final HttpCallback callback = method.getCallback();
        HttpURLConnection conn = null;
        try {
            final List<RequestInterceptor> requestInterceptors;
            final List<ResponseInterceptor> responseInterceptors;
            // Copies are taken under the lock so interceptors can be added or removed while
            // requests run; each request uses the set present when it started.
            synchronized (this) {
                requestInterceptors = new ArrayList<RequestInterceptor>(mRequestInterceptors.values());
                responseInterceptors = new ArrayList<ResponseInterceptor>(mResponseInterceptors.values());
            }
            // Request interceptors run before the connection is opened, so changes they make to
            // the method's headers are copied below.
            for (RequestInterceptor interceptor : requestInterceptors) {
                interceptor.onIntercept(method, mContext);
            }

            conn = (HttpURLConnection) method.getRequestUri().toURL().openConnection();
            // Any method other than POST is sent as GET.
            conn.setRequestMethod(method.getMethod() == HttpMethod.METHOD_POST ? "POST" : "GET");
            for (Map.Entry<String, List<String>> header : method.getHeaders().entrySet()) {
                for (String value : header.getValue()) {
                    // addRequestProperty keeps every value of a repeated header instead of
                    // replacing earlier ones.
                    conn.addRequestProperty(header.getKey(), value);
                }
            }
            final HttpBody body = method.getBody();
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", body.getContentType());
                // The body's stated length must match what writeTo writes, or the connection fails
                // the transfer with an exception.
                conn.setFixedLengthStreamingMode(body.getContentLength());
                final OutputStream os = conn.getOutputStream();
                try {
                    body.writeTo(os);
                } finally {
                    os.close();
                }
            }

            final HttpHead head = HttpHead.parse(conn);
            // Response interceptors run before the status check below, so they see error responses
            // too once the head is parsed.
            for (ResponseInterceptor interceptor : responseInterceptors) {
                interceptor.onIntercept(head, mContext);
            }
            // A status of 400 or more throws here, e.g. FileNotFoundException for 404.
            final InputStream is = conn.getInputStream();
            try {
                if (callback != null) {
                    // The stream is closed after onSuccess returns, so the callback must read all
                    // it needs before then.
                    callback.onSuccess(head, is);
                }
            } finally {
                is.close();
            }
        } catch (Exception e) {
            // Any exception, including one thrown by an interceptor or by onSuccess itself, goes
            // to onException; with no callback it is dropped.
            if (callback != null) {
                callback.onException(method.getRequestUri(), e);
            }
        } finally {
            // conn is still null when the failure comes before openConnection, e.g. from an
            // interceptor or a bad URI.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * The holder class is loaded on the first getInstance call, so the client and its thread pool
     * are created lazily and only once.
     */
    private static final class Holder {
        private static final AsyncHttpClient INSTANCE = new AsyncHttpClient();
    }

}
