/*
 * Handles one load request. It reads the named cache file into a map sized by the service's
 * default capacity and hands the map to AudioCacheService unless the worker was stopped meanwhile.
 * It then broadcasts LOADED, CANCELLED, FILE_NOT_FOUND or ERROR together with the file name.
 */
package com.mivorio.dev603083.app835271;

import android.content.Intent;
import android.os.Bundle;

import java.io.FileNotFoundException;

/** Reads a cache file into a new map, registers it with AudioCacheService and says how it went. */
public class AudioCacheLoader extends AudioCacheWorker {
    public AudioCacheLoader() {
        // false: this worker runs without a foreground notification.
        super("AudioCacheLoader", false);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result;
        try {
            AudioCacheMap map = AudioCacheMap.read(this, filename, AudioCacheService.getDefaultCacheSize());
            // Checked after the read, which can take long; a map read after the service was
            // destroyed is discarded, not registered.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCache(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (Exception e) {
            result = "ERROR";
        }
        Bundle extras = new Bundle();
        extras.putString(AudioCacheService.EXTRA_FILENAME, filename);
        // The merge-and-delete flag is copied from the request, false when absent, so the receiver
        // of the broadcast gets it back.
        extras.putBoolean(AudioCacheService.EXTRA_MERGE_AND_DELETE,
                intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        broadcast(result, extras);
    }
}
