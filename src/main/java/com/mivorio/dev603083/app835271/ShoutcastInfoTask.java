/*
 * Fetches /7.html from the host and port of a SHOUTcast stream URL, strips the markup, and splits
 * the remaining comma-separated line into six numbers and the song title. On any I/O or parsing
 * failure it returns null. Before that it records an HTTP status taken from the exception message,
 * so the base class reports a cancellation with that code.
 */
package com.mivorio.dev603083.app835271;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.Scanner;

/**
 * Reads the status line a SHOUTcast server gives at /7.html: current listeners, stream status,
 * peak, max and unique listeners, bitrate and the song title.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String> {
    public ShoutcastInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... streamUrls) {
        url = streamUrls[0];
        Uri stream = Uri.parse(url);
        // Only the scheme and the encoded authority are kept, so the stream's path and query are
        // dropped and the status page comes from the same host and port.
        String statusUrl = stream.getScheme() + "://" + stream.getEncodedAuthority() + "/7.html";
        try {
            // The server shows the status line only to a browser.
            HttpURLConnection connection = HttpDownloads.openConnection(statusUrl, "text/html",
                    Collections.singletonMap("User-Agent", "Mozilla/5.0"), 15000, 15000);
            String line;
            try (InputStream in = connection.getInputStream()) {
                // The \A delimiter makes the Scanner return the whole body as one token; a regex
                // then removes the tags.
                line = new Scanner(in, "UTF-8").useDelimiter("\\A").next().replaceAll("<[^>]*>", "").trim();
            }
            // The limit of 7 keeps commas inside the title in the last field, so
            // "12,1,30,100,25,128,A, B" gives the title "A, B". Fewer than seven fields, or a
            // field that is not a number, throws and lands in the catch.
            String[] fields = line.split(",", 7);
            ShoutcastMetadata info = new ShoutcastMetadata(fields[6]);
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.streamStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            return info;
        } catch (IOException | RuntimeException e) {
            // A message such as "HTTP 404 Not Found" gives 404; any other message, or no message,
            // gives 0.
            httpResponse = e.getMessage() != null && e.getMessage().startsWith("HTTP ")
                    ? Integer.parseInt(e.getMessage().split(" ")[1]) : 0;
            return null;
        }
    }
}
