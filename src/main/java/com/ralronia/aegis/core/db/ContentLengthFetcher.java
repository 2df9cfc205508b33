/*
 * Adds up the sizes that HEAD requests to a list of URLs report, one request at a time, and stops
 * the whole sum if any URL reports no positive size.
 */
package com.ralronia.aegis.core.db;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class ContentLengthFetcher {

    public long getTotalContentLength(ArrayList<String> urls) throws IOException {
        long totalBytes = 0;
        for (String url : urls) {
            long curContentLength = fetchContentLength(url);
            // A missing Content-Length header gives -1, and zero is rejected too. For sizes 1000
            // and 2500 the result is 3500, while a single -1 throws. An empty list returns 0.
            if (curContentLength > 0) {
                totalBytes += curContentLength;
            } else {
                throw new IllegalStateException("invalid content length");
            }
        }
        return totalBytes;
    }

    protected long fetchContentLength(String url) throws IOException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("HEAD");
            // Opening the stream sends the request, and an HTTP error status makes it throw
            // IOException before the header is read.
            connection.getInputStream();
            return connection.getHeaderFieldLong("Content-Length", -1);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

}
