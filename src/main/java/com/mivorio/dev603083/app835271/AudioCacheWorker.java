package com.mivorio.dev603083.app835271;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Base of the audio cache's workers: requests run one at a time on a worker thread, a worker that
 * is stopped first reports CANCELLED, and results go out as local broadcasts named after the worker.
 */
abstract class AudioCacheWorker extends IntentService {
    protected volatile boolean cancelled;
    private final boolean foreground;

    AudioCacheWorker(String name, boolean foreground) {
        super(name);
        this.foreground = foreground;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (foreground) {
            startForeground(R.id.audio_cache_worker_notification, new NotificationCompat.Builder(this, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .setContentTitle(getString(R.string.status_saving_cache))
                    .build());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    final void broadcast(String result, Bundle extras) {
        Intent broadcast = new Intent("com.mivorio.dev603083.app835271." + getClass().getSimpleName() + ".broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        if (foreground) {
            stopForeground(true);
        }
        super.onDestroy();
    }
}
