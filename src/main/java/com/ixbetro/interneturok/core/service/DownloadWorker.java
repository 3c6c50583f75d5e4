/*
 * Streams one HTTP resource into a local file and reports its progress through a DownloadObserver.
 * download opens the connection, requires a 200 response, reports the content length through
 * onStart, copies the body in 8 KB chunks, then reports the absolute output path through
 * onSuccess. Streams and the connection are released in the finally block. Any I/O failure,
 * including a malformed URL, ends in a single onException call after that cleanup. All work runs
 * on the calling thread, so the observer's callbacks run there too, before download returns.
 */
package com.ixbetro.interneturok.core.service;

import com.jaltatra.dk.log.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadWorker {
    private static final int READ_TIMEOUT = 30000;
    private static final int CONNECT_TIMEOUT = 30000;
    private static final int BUFFER_SIZE = 8192;

    private final String mUrl;
    private final File mOutput;
    /**
     * No-op default so download can run when setObserver is never called.
     */
    private DownloadObserver mObserver = new DownloadObserver() {
        @Override
        public void onStart(final int fileSize) {
        }

        @Override
        public void onSuccess(final String localPath) {
        }

        @Override
        public void onException() {
        }
    };

    public DownloadWorker(final String url, final File output) {
        mUrl = url;
        mOutput = output;
    }

    /**
     * Only configures the connection; the request goes out when the response code or stream is
     * first read.
     */
    public static HttpURLConnection makeConnection(final String link) throws IOException {
        URL url = new URL(link);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setConnectTimeout(CONNECT_TIMEOUT);
        urlConnection.setReadTimeout(READ_TIMEOUT);
        return urlConnection;
    }

    public void setObserver(final DownloadObserver observer) {
        mObserver = observer;
    }

    public void download() {
        boolean hasExceptions = false;
        IOException ioException = null;
        MalformedURLException urlException = null;
        InputStream is = null;
        FileOutputStream fileOutputStream = null;
        HttpURLConnection urlConnection = null;
        try {
            byte[] data = new byte[BUFFER_SIZE];

            urlConnection = makeConnection(mUrl);
            // Any non-200 status, such as 404 or 206, is turned into an IOException so it takes
            // the same failure path.
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException();
            }

            // getContentLength returns -1 when the server sends no length, and that -1 is passed
            // to onStart unchanged.
            int fileSize = urlConnection.getContentLength();
            mObserver.onStart(fileSize);

            is = new BufferedInputStream(urlConnection.getInputStream());
            fileOutputStream = new FileOutputStream(mOutput.getPath());

            int count;
            while ((count = is.read(data)) != -1) {
                fileOutputStream.write(data, 0, count);
            }

            mObserver.onSuccess(mOutput.getAbsolutePath());
        } catch (MalformedURLException e) {
            // MalformedURLException is a subclass of IOException, so it has to be caught first.
            // Although the flag differs between the two branches, both lead to onException in the
            // finally block.
            hasExceptions = false;
            urlException = e;
        } catch (IOException e) {
            hasExceptions = true;
            ioException = e;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                    Logger.error("Cannot close inputStream");
                }
            }
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException ex) {
                    Logger.error("Cannot close outputStream");
                }
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            if (hasExceptions) {
                if (ioException != null) {
                    mObserver.onException();
                }
            } else {
                if (urlException != null) {
                    mObserver.onException();
                }
            }
        }
    }

    public interface DownloadObserver {
        void onStart(int fileSize);

        void onSuccess(String localPath);

        void onException();
    }
}
