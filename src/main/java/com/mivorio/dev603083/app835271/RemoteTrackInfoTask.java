/*
 * On the AsyncTask worker thread, opens a remote URL with MediaMetadataRetriever and wraps its
 * title tag in a ShoutcastMetadata. A runtime failure returns null, which the base class reports
 * as a cancellation with an httpResponse of 0.
 */
package com.mivorio.dev603083.app835271;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the title from a remote file's metadata. */
public class RemoteTrackInfoTask extends TrackInfoTask<String> {
    public RemoteTrackInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... urls) {
        // Stored in the inherited field so that both listener callbacks can name the URL.
        url = urls[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(url, new HashMap<String, String>());
            return new ShoutcastMetadata(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Released in finally, so the retriever is freed whether the read succeeded or
                // threw.
                retriever.release();
            } catch (Exception e) {
                // nothing more to free
            }
        }
    }
}
