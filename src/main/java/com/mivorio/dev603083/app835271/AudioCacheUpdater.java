package com.mivorio.dev603083.app835271;

import android.content.Intent;

import java.io.FileNotFoundException;

/**
 * Records a download that finished for a cache file other than the current one: that file's URL is
 * marked kept and DOWNLOADED at its path, and the file is saved again.
 */
public class AudioCacheUpdater extends AudioCacheWorker {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String uri = intent.getStringExtra(AudioCacheService.EXTRA_IDENTIFIER);
        String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
        String result = "CANCELLED";
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, filename, AudioCacheService.getDefaultCacheSize());
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            if (!cancelled) {
                map.setPath(uri, path);
                map.setKept(uri, true);
                map.setState(uri, CacheItem.State.DOWNLOADED);
                map.write(this, filename);
                result = "SAVED";
            }
        } catch (Exception e) {
            result = "ERROR";
        }
        broadcast(result, intent.getExtras());
    }
}
