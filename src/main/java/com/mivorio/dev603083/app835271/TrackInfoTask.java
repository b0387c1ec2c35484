/*
 * Base for tasks that fetch stream or file metadata in doInBackground and report to one
 * TrackInfoListener on the main thread. A non-null ShoutcastMetadata counts as retrieved; a null
 * result or a cancelled task counts as cancelled.
 */
package com.mivorio.dev603083.app835271;

import android.os.AsyncTask;

/** Reads a track's information off the main thread and answers on it. */
public abstract class TrackInfoTask<Input> extends AsyncTask<Input, Void, ShoutcastMetadata> {
    private final TrackInfoListener listener;
    /**
     * Subclasses write both fields in doInBackground, and the main-thread callbacks read them.
     * httpResponse stays 0 unless a subclass sets it.
     */
    protected String url;
    protected int httpResponse;

    public interface TrackInfoListener {
        void trackInfoRetrieved(ShoutcastMetadata info, String url);

        void trackInfoCancelled(String url, int httpResponse);
    }

    TrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(ShoutcastMetadata info) {
        if (info == null) {
            listener.trackInfoCancelled(url, httpResponse);
        } else {
            listener.trackInfoRetrieved(info, url);
        }
    }

    @Override
    protected void onCancelled() {
        // AsyncTask calls this instead of onPostExecute when the task was cancelled, so the
        // listener hears once in either case.
        listener.trackInfoCancelled(url, httpResponse);
    }
}
