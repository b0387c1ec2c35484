/*
 * Opens HTTP GETs that follow redirects by hand, checks a response's content type against a set,
 * and copies a response body to a file while reporting progress to a listener that can stop it.
 * openConnection is the entry point. Its returned connection is then handed to the other two
 * methods, and downloadToFile disconnects it when done.
 */
package com.mivorio.dev603083.app835271;

import java.io.FileOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Map;

/** Plain HTTP GETs for episodes and feeds. */
public class HttpDownloads {
    private static final int MAX_REDIRECTS = 5;

    /** Opens a GET that has answered with a success status, after following redirects. */
    public static HttpURLConnection openConnection(String url, String acceptHeader, Map<String, String> extraHeaders,
            int connectTimeoutMillis, int readTimeoutMillis) throws IOException {
        URL location = new URL(url);
        // At most MAX_REDIRECTS hops are followed. A sixth 3xx response is returned to the caller
        // as it is, because its status is below 400.
        for (int redirects = 0; ; redirects++) {
            HttpURLConnection connection = (HttpURLConnection) location.openConnection();
            connection.setConnectTimeout(connectTimeoutMillis);
            connection.setReadTimeout(readTimeoutMillis);
            // Redirects are handled manually, so every hop is sent with the same Accept header,
            // extra headers and timeouts.
            connection.setInstanceFollowRedirects(false);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            if (extraHeaders != null) {
                for (Map.Entry<String, String> header : extraHeaders.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            int status = connection.getResponseCode();
            String next = connection.getHeaderField("Location");
            if (status / 100 == 3 && next != null && redirects < MAX_REDIRECTS) {
                connection.disconnect();
                location = new URL(location, next);
            } else if (status >= 400) {
                connection.disconnect();
                throw new IOException("HTTP " + status + " for " + location);
            } else {
                // Any status below 400 that is not followed is returned, including a 3xx that has
                // no Location header.
                return connection;
            }
        }
    }

    /** Whether the response's MIME type, its parameters aside, is one of the given ones. */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> types) {
        String type = connection.getContentType();
        // Only the part before any ';' is compared, trimmed and lower-cased, so "Audio/MPEG;
        // charset=x" matches "audio/mpeg". A missing Content-Type gives false.
        return type != null && types.contains(type.split(";")[0].trim().toLowerCase());
    }

    public static void downloadToFile(HttpURLConnection connection, File file, ProgressListener listener)
            throws IOException {
        // An unknown length (-1) is reported as 0.
        listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
        byte[] buffer = new byte[listener.getBufferSize()];
        long bytes = 0;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            for (int read; (read = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
                bytes += read;
                // Stopping early keeps the partial file; the finally block still disconnects.
                if (listener.onProgress(bytes)) {
                    break;
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    public interface ProgressListener {
        /** Returns true to stop the download. */
        boolean onProgress(long bytes);

        int getBufferSize();

        void setTotalBytes(long total);
    }
}
