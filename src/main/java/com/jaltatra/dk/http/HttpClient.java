package com.jaltatra.dk.http;

import com.jaltatra.dk.http.protocol.HttpMethod;

import java.util.concurrent.Future;

/**
 * Runs a request and reports its outcome to the request's callback.
 */
public interface HttpClient {

    Future<?> execute(HttpMethod method);

}
