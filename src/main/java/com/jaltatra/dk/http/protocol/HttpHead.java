/*
 * Snapshot of a response's status and selected headers, filled in one pass by parse from an
 * HttpURLConnection. The setters are package-private and return this, so only code in this package
 * fills a head and parse can chain them; other code only reads it through the getters. Cookies
 * come only from Set-Cookie headers. When there are none, a shared, unmodifiable empty list is
 * used, so getCookies is non-null after parse.
 */
package com.jaltatra.dk.http.protocol;

import com.jaltatra.dk.http.cookie.Cookie;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class HttpHead {

    /**
     * This list is shared by every head that has no Set-Cookie header. Because it is unmodifiable,
     * no caller can add to it and affect other heads.
     */
    private static final List<Cookie> EMPTY_COOKIES;

    static {
        EMPTY_COOKIES = Collections.unmodifiableList(new ArrayList<Cookie>(0));
    }

    private URI mRequestUri;
    private int mStatusCode;
    private String mRequestMethod;
    /**
     * This field is a long, but it is filled from the int getContentLength, which gives -1 when
     * the length is unknown.
     */
    private long mContentLength;
    private String mContentType;
    private String mContentEncoding;
    /**
     * Expiration, date and last-modified are epoch milliseconds, and each is 0 when its header is
     * absent.
     */
    private long mExpiration;
    private long mDate;
    private long mLastModified;
    /**
     * Raw ETag header value, null when the response has none.
     */
    private String mETag;
    private List<Cookie> mCookies;

    /**
     * getResponseCode sends the request if it has not been sent yet and can throw IOException.
     * toURI throws URISyntaxException for a URL that is not a valid URI.
     */
    public static HttpHead parse(HttpURLConnection conn)
            throws IOException, URISyntaxException {
        return new HttpHead().setRequestUri(conn.getURL().toURI())
                .setStatusCode(conn.getResponseCode())
                .setRequestMethod(conn.getRequestMethod())
                .setContentLength(conn.getContentLength())
                .setContentType(conn.getContentType())
                .setContentEncoding(conn.getContentEncoding())
                .setExpiration(conn.getExpiration()).setDate(conn.getDate())
                .setLastModified(conn.getLastModified())
                .setETag(conn.getHeaderField("ETag"))
                .setCookies(conn.getHeaderFields());
    }

    public URI getRequestUri() {
        return mRequestUri;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public String getRequestMethod() {
        return mRequestMethod;
    }

    public long getContentLength() {
        return mContentLength;
    }

    public String getContentType() {
        return mContentType;
    }

    public String getContentEncoding() {
        return mContentEncoding;
    }

    public long getExpiration() {
        return mExpiration;
    }

    public long getDate() {
        return mDate;
    }

    public long getLastModified() {
        return mLastModified;
    }

    public String getETag() {
        return mETag;
    }

    public List<Cookie> getCookies() {
        return mCookies;
    }

    HttpHead setRequestUri(URI uri) {
        mRequestUri = uri;
        return this;
    }

    HttpHead setStatusCode(int code) {
        mStatusCode = code;
        return this;
    }

    HttpHead setRequestMethod(String value) {
        mRequestMethod = value;
        return this;
    }

    HttpHead setContentLength(long value) {
        mContentLength = value;
        return this;
    }

    HttpHead setContentType(String value) {
        mContentType = value;
        return this;
    }

    HttpHead setContentEncoding(String value) {
        mContentEncoding = value;
        return this;
    }

    HttpHead setExpiration(long value) {
        mExpiration = value;
        return this;
    }

    HttpHead setDate(long value) {
        mDate = value;
        return this;
    }

    HttpHead setLastModified(long value) {
        mLastModified = value;
        return this;
    }

    HttpHead setETag(String value) {
        mETag = value;
        return this;
    }

    HttpHead setCookies(Map<String, List<String>> header) {
        // Looks up the exact key "Set-Cookie" and passes all its values, one per repeated header,
        // to Cookie.parse together.
        mCookies = header.containsKey("Set-Cookie") ? Cookie
                .parse(header.get("Set-Cookie")) : EMPTY_COOKIES;
        return this;
    }

}
