package com.jaltatra.dk.http.interceptor;

import static com.jaltatra.dk.http.protocol.Heads.head;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jaltatra.dk.http.protocol.HttpGet;
import com.jaltatra.dk.http.protocol.HttpMethod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SaveAndSetHeadersTest {

    @Test
    public void savedValidatorsGoBackOnlyToTheSameUri() {
        String url = "http://127.0.0.1:8765/lessons?id=1";
        ResponseSaveHeaders save = new ResponseSaveHeaders();
        save.onIntercept(head(url, 784111777000L, "\"v1\""), null);
        // a response without validators keeps the saved ones
        save.onIntercept(head(url, 0, null), null);

        HttpMethod same = new HttpGet(url);
        new RequestSetHeaders().onIntercept(same, null);
        assertEquals(Arrays.asList("Sun, 06 Nov 1994 08:49:37 GMT"), same.getHeaders().get("If-Modified-Since"));
        assertEquals(Arrays.asList("\"v1\""), same.getHeaders().get("If-None-Match"));

        HttpMethod other = new HttpGet("http://127.0.0.1:8765/lessons?id=2");
        new RequestSetHeaders().onIntercept(other, null);
        assertTrue(other.getHeaders().isEmpty());
    }
}
