/*
 * Checks that validators which ResponseSaveHeaders saves from a response come back as conditional
 * request headers from RequestSetHeaders only for a request to the very same URI, and that many
 * threads setting headers at once each get their own URI's date. Each step makes a new
 * interceptor, so what one instance saves is seen by a new instance of the other. The responses
 * come from the Heads helper.
 */
package com.jaltatra.dk.http.interceptor;

import static com.jaltatra.dk.http.protocol.Heads.head;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jaltatra.dk.http.protocol.HttpGet;
import com.jaltatra.dk.http.protocol.HttpMethod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

@RunWith(RobolectricTestRunner.class)
public class SaveAndSetHeadersTest {

    @Test
    public void savedValidatorsGoBackOnlyToTheSameUri() {
        String url = "http://127.0.0.1:8765/lessons?id=1";
        ResponseSaveHeaders save = new ResponseSaveHeaders();
        // 784111777000 ms after the epoch is the Last-Modified time that the request side must
        // write back as the HTTP date Sun, 06 Nov 1994 08:49:37 GMT.
        save.onIntercept(head(url, 784111777000L, "\"v1\""), null);
        // a response without validators keeps the saved ones
        save.onIntercept(head(url, 0, null), null);

        HttpMethod same = new HttpGet(url);
        new RequestSetHeaders().onIntercept(same, null);
        assertEquals(Arrays.asList("Sun, 06 Nov 1994 08:49:37 GMT"), same.getHeaders().get("If-Modified-Since"));
        assertEquals(Arrays.asList("\"v1\""), same.getHeaders().get("If-None-Match"));

        // Only the query differs from the saved URI (id=2 rather than id=1), yet nothing was saved
        // for it, so the match is on the whole URI.
        HttpMethod other = new HttpGet("http://127.0.0.1:8765/lessons?id=2");
        new RequestSetHeaders().onIntercept(other, null);
        // The request gets no headers at all, not even empty validator entries.
        assertTrue(other.getHeaders().isEmpty());
    }

    @Test
    public void requestsOnSeveralThreadsGetTheirOwnDates() throws Exception {
        String[] urls = {"http://127.0.0.1:8765/a", "http://127.0.0.1:8765/b"};
        String[] dates = {"Sun, 06 Nov 1994 08:49:37 GMT", "Wed, 31 Dec 2014 23:59:59 GMT"};
        // With a null ETag, only If-Modified-Since is expected; 1420070399000 ms pairs with the
        // second date in the array.
        new ResponseSaveHeaders().onIntercept(head(urls[0], 784111777000L, null), null);
        new ResponseSaveHeaders().onIntercept(head(urls[1], 1420070399000L, null), null);
        ExecutorService threads = Executors.newFixedThreadPool(4);
        List<Future<Boolean>> runs = new ArrayList<>();
        for (int i = 0; i < 4000; i++) {
            // The URL and its expected date share the index k, so requests alternate between the
            // two URIs and a run that gets the other URI's date returns false.
            final int k = i % 2;
            runs.add(threads.submit(() -> {
                HttpMethod get = new HttpGet(urls[k]);
                new RequestSetHeaders().onIntercept(get, null);
                return Arrays.asList(dates[k]).equals(get.getHeaders().get("If-Modified-Since"));
            }));
        }
        for (Future<Boolean> run : runs) {
            // A task that threw makes get throw an ExecutionException, which also fails the test.
            assertTrue(run.get());
        }
        threads.shutdown();
    }
}
