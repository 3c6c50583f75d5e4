/*
 * Checks the two HTTP interceptors that keep cache validators. ApiResponseInterceptor stores a
 * response's Last-Modified date and ETag per URL in the HttpCache table through the content
 * resolver. ApiRequestInterceptor reads them back into If-Modified-Since and If-None-Match headers
 * on a later request. Both tests use the application's one resolver, so rows written by the
 * response side are the rows the request side finds. The second test stores two dates, then reads
 * them from 2000 tasks on four threads and checks that each request gets the date of its own URL.
 */
package com.ixbetro.interneturok.core.api;

import static com.jaltatra.dk.http.protocol.Heads.head;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;

import com.ixbetro.interneturok.core.sqlite.HttpCache;
import com.jaltatra.dk.http.protocol.HttpGet;
import com.jaltatra.dk.http.protocol.HttpMethod;
import com.jaltatra.dk.sqlite.SQLiteUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

@RunWith(RobolectricTestRunner.class)
public class ApiInterceptorsTest {

    @Test
    public void validatorsAreKeptPerUrlInHttpCacheAndSentBack() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        String url = "http://127.0.0.1:8765/lessons?id=1";
        String other = "http://127.0.0.1:8765/lessons?id=2";
        ApiResponseInterceptor save = new ApiResponseInterceptor(resolver);
        // head(url, millis, etag) builds a response head. 784111777000 ms is the instant that
        // comes back below as the If-Modified-Since text.
        save.onIntercept(head(url, 784111777000L, "\"v1\""), null);
        // ETag only: the stored date stays, the row is updated, not added
        save.onIntercept(head(url, 0, "\"v2\""), null);
        // nothing to keep: no row
        save.onIntercept(head(other, 0, null), null);

        // The table holds one row after three calls. So the second call updated the url row, and
        // the third call, with a zero date and a null ETag, wrote nothing.
        Cursor rows = resolver.query(SQLiteUtils.getBaseUri(HttpCache.class), null, null, null, null);
        assertEquals(1, rows.getCount());
        rows.close();

        HttpMethod get = new HttpGet(url);
        new ApiRequestInterceptor(resolver).onIntercept(get, null);
        // The date from the first call survives the ETag-only update, while the ETag is the newer
        // "v2".
        assertEquals(Arrays.asList("Sun, 06 Nov 1994 08:49:37 GMT"), get.getHeaders().get("If-Modified-Since"));
        assertEquals(Arrays.asList("\"v2\""), get.getHeaders().get("If-None-Match"));

        HttpMethod unknown = new HttpGet(other);
        new ApiRequestInterceptor(resolver).onIntercept(unknown, null);
        // A URL with no row in HttpCache gets no conditional headers at all.
        assertTrue(unknown.getHeaders().isEmpty());
    }

    @Test
    public void requestsOnSeveralThreadsGetTheirOwnDates() throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        String[] urls = {"http://127.0.0.1:8765/a", "http://127.0.0.1:8765/b"};
        String[] dates = {"Sun, 06 Nov 1994 08:49:37 GMT", "Wed, 31 Dec 2014 23:59:59 GMT"};
        // Each millisecond value here is the instant written as text at the same index of dates.
        new ApiResponseInterceptor(resolver).onIntercept(head(urls[0], 784111777000L, null), null);
        new ApiResponseInterceptor(resolver).onIntercept(head(urls[1], 1420070399000L, null), null);
        ExecutorService threads = Executors.newFixedThreadPool(4);
        List<Future<Boolean>> runs = new ArrayList<>();
        // Even i reads URL a and odd i reads URL b, so 1000 tasks per URL run interleaved. A task
        // that gets the other URL's date returns false.
        for (int i = 0; i < 2000; i++) {
            final int k = i % 2;
            runs.add(threads.submit(() -> {
                HttpMethod get = new HttpGet(urls[k]);
                new ApiRequestInterceptor(resolver).onIntercept(get, null);
                return Arrays.asList(dates[k]).equals(get.getHeaders().get("If-Modified-Since"));
            }));
        }
        for (Future<Boolean> run : runs) {
            // get() rethrows any exception from a task, so a crash in a worker also fails the test
            // here.
            assertTrue(run.get());
        }
        threads.shutdown();
    }
}
