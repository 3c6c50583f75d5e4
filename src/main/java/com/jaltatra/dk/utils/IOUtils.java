/*
 * Reads an entire InputStream into a String. The two convenience overloads resolve a Charset and
 * delegate to the Charset version, which decodes the stream in fixed-size chunks until end of
 * stream.
 */
package com.jaltatra.dk.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

public final class IOUtils {

    public static final int EOF = -1;

    public static final int BUFFER_SIZE = 8196;

    private IOUtils() {
        // Only static methods.
    }

    public static String toString(final InputStream is) throws IOException {
        return toString(is, Charset.defaultCharset());
    }

    public static String toString(final InputStream is, final String charsetName) throws IOException {
        // Charset.forName throws for an unknown or unsupported name before the stream is touched.
        return toString(is, Charset.forName(charsetName));
    }

    public static String toString(final InputStream is, final Charset charset) throws IOException {
        final StringBuilder result = new StringBuilder();
        final Reader reader = new InputStreamReader(is, charset);

        try {
            final char[] buffer = new char[BUFFER_SIZE];
            int length;
            while ((length = reader.read(buffer)) != IOUtils.EOF) {
                result.append(buffer, 0, length);
            }
        } finally {
            // Closing the reader also closes the wrapped stream, even when a read fails, so the
            // caller always gets the stream back closed.
            reader.close();
        }
        return result.toString();
    }
}
