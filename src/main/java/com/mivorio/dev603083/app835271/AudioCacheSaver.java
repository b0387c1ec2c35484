/*
 * Handles one save request as a foreground worker: unless stopped first, it writes the map
 * AudioCacheService holds for the named file and broadcasts SAVED, ERROR or CANCELLED with that
 * file name.
 */
package com.mivorio.dev603083.app835271;

import android.content.Intent;
import android.os.Bundle;

/** Writes the map that AudioCacheService registered under a file name to that file. */
public class AudioCacheSaver extends AudioCacheWorker {
    public AudioCacheSaver() {
        super("AudioCacheSaver", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result = "CANCELLED";
        if (!cancelled) {
            try {
                // If getCache returns null for the name, the exception lands in the catch and goes
                // out as ERROR.
                AudioCacheService.getCache(filename).write(this, filename);
                result = "SAVED";
            } catch (Exception e) {
                result = "ERROR";
            }
        }
        Bundle extras = new Bundle();
        extras.putString(AudioCacheService.EXTRA_FILENAME, filename);
        broadcast(result, extras);
    }
}
