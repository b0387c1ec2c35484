/*
 * Holds the mutable record of one cached episode: its source URL, local path and file name, a
 * download-or-playback state, a kept flag and a saved position. Each State constant carries a
 * string resource id that getLabel resolves for display. copy gives a field-by-field duplicate, so
 * a caller can change one record without touching another.
 */
package com.mivorio.dev603083.app835271;

import android.content.Context;

/** One episode in the audio cache: its download, its state and the saved playback position. */
public class CacheItem {
    public String url;
    public String path;
    public String fileName;
    public State state = State.NONE;
    public boolean kept;
    /** The saved playback position in milliseconds, -1 when none. */
    public int position = -1;

    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Strings are shared between the two records, which is harmless because Java strings are
     * immutable.
     */
    CacheItem copy() {
        CacheItem copy = new CacheItem();
        copy.url = url;
        copy.path = path;
        copy.fileName = fileName;
        copy.state = state;
        copy.kept = kept;
        copy.position = position;
        return copy;
    }

    public enum State {
        NONE(R.string.state_none),
        QUEUED(R.string.state_queued),
        DOWNLOADING(R.string.state_downloading),
        DOWNLOADED(R.string.state_downloaded),
        READY(R.string.state_ready),
        CANCELLED(R.string.state_cancelled),
        ERROR(R.string.state_error),
        PLAYING(R.string.state_playing),
        PAUSED(R.string.state_paused),
        STOPPED(R.string.state_stopped),
        STREAMING(R.string.state_streaming);

        private final int label;

        State(int label) {
            this.label = label;
        }

        public String getLabel(Context context) {
            return context.getString(label);
        }
    }
}
