/*
 * Request payload: a content type, a length, and the bytes, which can be streamed to an output or
 * returned as an array.
 */
package com.jaltatra.dk.http.protocol;

import java.io.IOException;
import java.io.OutputStream;

public interface HttpBody {

    String getContentType();

    int getContentLength();

    void writeTo(OutputStream os) throws IOException;

    byte[] toByteArray();

}
