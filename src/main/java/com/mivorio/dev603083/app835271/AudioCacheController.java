package com.mivorio.dev603083.app835271;

/** What the episode lists read of the audio cache. */
public interface AudioCacheController {
    CacheItem.State getState(String uri);

    int getProgress(String uri);

    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.State state);
    }
}
