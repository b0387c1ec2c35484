/*
 * Pulls the title tag out of a slice of a packaged asset on the task's background thread and wraps
 * it in a ShoutcastMetadata, or returns null when the retriever fails; the listener goes to
 * TrackInfoTask's constructor.
 */
package com.mivorio.dev603083.app835271;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the title from an asset file's metadata. */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    public AssetTrackInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected ShoutcastMetadata doInBackground(AssetFileDescriptor... assets) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first descriptor is used; its start offset and length select the asset's
            // bytes within the packaged file.
            retriever.setDataSource(assets[0].getFileDescriptor(), assets[0].getStartOffset(), assets[0].getLength());
            return new ShoutcastMetadata(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
        } catch (RuntimeException e) {
            return null;
        } finally {
            // The retriever and the descriptor are freed on success and failure alike; catching
            // here keeps a failed release from replacing the returned value.
            try {
                retriever.release();
                assets[0].close();
            } catch (Exception e) {
                // nothing more to free
            }
        }
    }
}
