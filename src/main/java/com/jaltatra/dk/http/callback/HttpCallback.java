package com.jaltatra.dk.http.callback;

import com.jaltatra.dk.http.protocol.HttpHead;

import java.io.InputStream;
import java.net.URI;

/**
 * Receives the response of a request on the client's worker thread.
 */
public interface HttpCallback {

    void onSuccess(HttpHead head, InputStream is);

    void onException(URI uri, Exception e);

}
