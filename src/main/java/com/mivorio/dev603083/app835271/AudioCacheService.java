/*
 * Runs an Android service that keeps an in-memory audio cache map for one named cache file, starts
 * downloads, saves and loads that map through helper services, and reports every outcome as a
 * local broadcast. Requests arrive either as start intents in onStartCommand or as direct calls
 * from clients bound through LocalBinder. Work goes out by intent to FileDownloader,
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater, and their results come back to the four
 * inner receivers registered in onCreate. Those receivers share the current map and file name, the
 * static registry of maps by file name, the pending-download set, the foreground counter and the
 * change and save timestamps. Each showForeground call must be paired with one endForeground call.
 */
package com.mivorio.dev603083.app835271;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.collection.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheController, so a bound client can query item state and start, cancel or
 * delete downloads directly instead of sending intents.
 */
public class AudioCacheService extends Service implements AudioCacheController {
    /**
     * Actions matched in onStartCommand. ACTION_START and ACTION_SET_ITEM reach matching branches
     * with no body, so they only create the service if it is not yet running.
     */
    public static final String ACTION_START = "com.mivorio.dev603083.app835271.AudioCache.action.START";
    public static final String ACTION_SET_ITEM = "com.mivorio.dev603083.app835271.AudioCache.action.SET_ITEM";
    public static final String ACTION_LOAD_CACHE = "com.mivorio.dev603083.app835271.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SAVE_CACHE = "com.mivorio.dev603083.app835271.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_DOWNLOAD = "com.mivorio.dev603083.app835271.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.mivorio.dev603083.app835271.AudioCache.action.DELETE";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev603083.app835271.extra.ONLY_IF_CHANGED";
    /**
     * Actions broadcast through LocalBroadcastManager, so only receivers in this process hear
     * them.
     */
    public static final String BROADCAST_SAVED = "com.mivorio.dev603083.app835271.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED = "com.mivorio.dev603083.app835271.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev603083.app835271.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev603083.app835271.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev603083.app835271.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev603083.app835271.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_DELETED = "com.mivorio.dev603083.app835271.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev603083.app835271.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_STATUS_CHANGE = "com.mivorio.dev603083.app835271.AudioCache.broadcast.STATUS_CHANGE";
    /**
     * Extra keys shared with the helper services. The same keys are read from their result
     * broadcasts and written into the intents sent to them.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev603083.app835271.extra.FILENAME";
    public static final String EXTRA_FROM_URI = "com.mivorio.dev603083.app835271.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev603083.app835271.extra.TO_PATH";
    public static final String EXTRA_FILE = "com.mivorio.dev603083.app835271.extra.FILE";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev603083.app835271.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_IDENTIFIER = "com.mivorio.dev603083.app835271.extra.KEY";
    public static final String EXTRA_PATH = "com.mivorio.dev603083.app835271.extra.PATH";
    public static final String EXTRA_AUTOPLAY = "com.mivorio.dev603083.app835271.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev603083.app835271.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev603083.app835271.extra.OVERWRITE";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev603083.app835271.extra.ERROR_MESSAGE";
    public static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev603083.app835271.extra.MERGE_AND_DELETE";
    public static final String EXTRA_STATUS = "com.mivorio.dev603083.app835271.extra.STATUS";
    /**
     * Capacity passed to every AudioCacheMap this service builds.
     */
    public static final int DEFAULT_CACHE_SIZE = 1024;
    /**
     * SharedPreferences file and key prefix. markNotFound writes the prefix plus a file name as
     * true, and preload reads that key to skip files already known to be missing.
     */
    private static final String SHARED_PREFS_TAG = "AudioCacheService";
    private static final String SHARED_PREFS_KEY_NOTFOUND = "notfound_";
    LocalBroadcastManager localBroadcastManager;
    /**
     * Registry of maps keyed by cache file name, created lazily by registerCache. Because it is
     * static, every service instance in the process shares it and it survives onDestroy.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Counts downloads that put the service into the foreground, and those started elsewhere that
     * it tracks. It is decremented on each finish, cancel or error, and clamped at zero. Reaching zero saves and leaves the foreground.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and then reused, so each progress update changes the
     * same builder before building a new notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * URIs whose downloads this instance has counted in activeDownloads. The set is set back to
     * null whenever it empties, so null also means empty, and isPending checks for it.
     */
    private Set<String> pendingDownloads;
    /**
     * lastChangeTime and lastSaveTime are wall-clock milliseconds. The cache counts as dirty only
     * while the change time is strictly later. Both start at 0, so a fresh service reports no
     * change. A save counts from the time it started, so a change made while it runs stays dirty.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Set when a save starts, and copied into lastSaveTime only when that save reports SAVED.
     */
    private long saveStartTime;
    /**
     * Name of the cache file the current map belongs to. Empty means no file has been chosen yet;
     * switchFile then merges the current map into the first file picked.
     */
    private String currentFile = "";
    /**
     * Extra status listener that statusListener forwards each change to when it is non-null.
     */
    private AudioCacheController.StatusListener listener;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * File name of the save in progress, or empty. startSave refuses a second save under the same
     * name, and saver results for any other name are ignored.
     */
    private String savingFilename;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * File name of the plain load in progress, or empty. loadFile uses it to avoid starting the
     * same load twice.
     */
    private String loadingFilename;
    /**
     * Load to run once the current save finishes. Each saver outcome starts it, and loadFile
     * clears it when it starts a load for that name.
     */
    private String pendingFile = "";
    /**
     * Turns the map's delete results into BROADCAST_DELETED, or into an error broadcast carrying
     * the unable_to_delete_file message formatted with the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String filename, String path, boolean success) {
            if (success) {
                broadcastDeleted(filename, path);
            } else {
                broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Built when the instance is constructed. onCreate builds a fresh map if this one is null or
     * AudioCacheMap.EMPTY.
     */
    private AudioCacheMap cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
    /**
     * Hooked to every map that becomes current, so each item state change is stamped, rebroadcast
     * and forwarded.
     */
    private AudioCacheController.StatusListener statusListener = new AudioCacheController.StatusListener() {
        @Override
        public void onStatusChanged(String uri, CacheItem.State state) {
            // Stamping the change time here is what lets hasChangedSinceSave, and so
            // saveIfChanged, see the change.
            lastChangeTime = System.currentTimeMillis();
            Intent i = new Intent();
            i.setAction(BROADCAST_STATUS_CHANGE);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // The state goes out as its enum name, so receivers must use CacheItem.State.valueOf
            // to turn it back into a state.
            i.putExtra(EXTRA_STATUS, state.name());
            i.putExtra(EXTRA_FILE, uri);
            localBroadcastManager.sendBroadcast(i);
            if (listener != null) {
                listener.onStatusChanged(uri, state);
            }
        }
    };
    private AudioCacheUpdaterReceiver updaterReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        // Gives the binding client a handle to this instance, through which it calls the
        // AudioCacheController methods directly.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O onward. The id "audio_cache" must match
        // the one used in getNotificationBuilder, or the download notification has no channel to
        // post to. The channel is low importance, hidden on the lock screen, and has no badge,
        // lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "audio_cache";
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
        }
        // Attaching the listener here makes changes made directly on the map timestamp the cache
        // and broadcast STATUS_CHANGE.
        cache.statusListener = statusListener;

        // Each receiver is registered only while its field is null. onDestroy unregisters it and
        // sets the field back to null, so each instance registers each receiver once.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app835271.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev603083.app835271.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev603083.app835271.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev603083.app835271.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev603083.app835271.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Listens for all five FileDownloader broadcasts, including DOWNLOADING broadcasts for
            // downloads this service did not start, as long as they concern a cached URI.
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app835271.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev603083.app835271.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev603083.app835271.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Clearing savingFilename lets the first startSave proceed, because startSave only
                // refuses a name that equals it.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app835271.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev603083.app835271.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev603083.app835271.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev603083.app835271.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        // Hears the results of AudioCacheUpdater, which FileDownloaderReceiver starts when a
        // download belongs to a cache file other than the current one.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app835271.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev603083.app835271.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev603083.app835271.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            // A missing or empty name falls back to currentFile. If both are empty, startSave
            // receives an empty name and does nothing.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // requestSave sets EXTRA_ONLY_IF_CHANGED, so a save it triggers runs only when
            // lastChangeTime is later than lastSaveTime.
            if (!onlyIfChanged || hasChangedSinceSave()) {
                saveFile(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            // loadFile ignores an empty name and a name that is already loading.
            loadFile(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            // The autoplay PendingIntent may be absent. It is passed on to FileDownloader only
            // when present.
            startDownload(uri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            // The boolean result of deleteCachedFile is not reported back to the sender of the
            // intent.
            deleteCachedFile(uri);
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service to
        // redeliver this intent.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again after all
        // clients have unbound.
        return true;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save and before the map is released, so late
        // helper results cannot act on a map that is being torn down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // This must run while cache and currentFile are still set, because startSave registers the
        // map under currentFile in the static registry and starts the saver.
        saveIfChanged();

        if (cache != null) {
            // The map may still be held in cacheMaps after this service is gone, so its listeners
            // are detached to stop it calling back into this instance.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Every call raises the foreground count by one. It must be balanced by exactly one
     * endForeground, in a finish, cancel or error handler or for a request that queued nothing.
     */
    private void showForeground(Notification notification) {
        activeDownloads++;
        // This uses the same notification id that PROGRESS updates post with, so progress replaces
        // this notification instead of adding a second one.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * With a live instance the save check runs directly. Otherwise a start intent asks for a save
     * only if the cache has changed. If that intent creates a new instance, both of its timestamps
     * start at 0, so nothing is saved.
     */
    static void requestSave(Context context, AudioCacheService service) {
        if (service != null) {
            service.saveIfChanged();
        } else {
            // The application context is used so the intent does not depend on the caller's
            // component.
            Intent intent = new Intent(ACTION_SAVE_CACHE, null, context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra(EXTRA_ONLY_IF_CHANGED, true);
            context.startService(intent);
        }
    }

    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Results of AudioCacheUpdater for downloads that finished under another cache file. Only
     * identifiers in pendingDownloads release a foreground slot.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev603083.app835271.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String identifier = intent.getStringExtra(EXTRA_IDENTIFIER);
                // Broadcasts without an identifier are ignored altogether, including their
                // autoplay request.
                if (identifier != null && identifier.length() > 0) {
                    String path = intent.getStringExtra(EXTRA_PATH);

                    //Send the autoplay intent if present.
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        PendingIntent intentPlayPending = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (intentPlayPending != null) {
                            try {
                                intentPlayPending.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // A pending identifier was counted by this instance, so it is dropped from the
                    // set and releases exactly one foreground slot after the DOWNLOADED broadcast
                    // has gone out.
                    if (isPending(identifier)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(identifier);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(identifier, path);

                        endForeground();
                    } else {
                        //Not tracked as pending: just broadcast the download.
                        broadcastDownloaded(identifier, path);
                    }
                }
            } else if ("com.mivorio.dev603083.app835271.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancel or error from the updater broadcasts nothing to clients. It only frees
                // the foreground slot of an identifier that is still pending.
                String identifier = intent.getStringExtra(EXTRA_IDENTIFIER);
                if (identifier != null && identifier.length() > 0) {
                    if (isPending(identifier)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(identifier);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        endForeground();
                    }
                }
            } else if ("com.mivorio.dev603083.app835271.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String identifier = intent.getStringExtra(EXTRA_IDENTIFIER);
                if (identifier != null && identifier.length() > 0) {
                    if (isPending(identifier)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(identifier);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        endForeground();
                    }
                }
            }
        }
    }

    /**
     * Applies FileDownloader broadcasts to the current map and to the foreground counter. A
     * download counts as current when the cache file name stamped into it by startDownload still
     * equals currentFile.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String audioCacheFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // For example, a download started while currentFile was "a" still carries "a". If
            // switchFile has since moved to "b", isCurrent is false, and the result is only
            // applied if the URI also exists in b's map.
            boolean isCurrent = audioCacheFilename != null && audioCacheFilename.equals(currentFile);

            if ("com.mivorio.dev603083.app835271.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);

                // A download this service did not start gets its first foreground count here. A
                // URI that is already pending, such as one started through startDownload and
                // already counted by showForeground, is not counted again, so repeated DOWNLOADING
                // broadcasts never inflate activeDownloads.
                if (uri != null && uri.length() > 0 && (isCurrent || cache.isCached(uri))) {
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    cache.setState(uri, CacheItem.State.DOWNLOADING);
                    if (!isPending(uri)) {
                        activeDownloads++;
                    }
                    addPending(uri);
                    broadcastDownloading(uri, path);
                }
            }

            // This is a separate if rather than an else-if, but an action can match only one of
            // the strings, so at most one branch runs.
            if ("com.mivorio.dev603083.app835271.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cache.isCached(uri)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // The entry is marked kept before the state moves to DOWNLOADED, so a
                        // listener woken by that change sees it as kept.
                        cache.setKept(uri, true);

                        cache.setState(uri, CacheItem.State.DOWNLOADED);

                        //Send the autoplay intent if present.
                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            PendingIntent intentPlayPending = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (intentPlayPending != null) {
                                try {
                                    intentPlayPending.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Computed before the URI is removed from pendingDownloads, because
                        // isPending would report false afterwards.
                        boolean alsoFinishedLocally = isCurrent || isPending(uri);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(uri, path);

                        // A current download that was never pending still calls endForeground,
                        // which clamps the counter at zero instead of going negative.
                        if (alsoFinishedLocally) {
                            endForeground();
                        }
                    }

                    // A result for another cache file is passed to AudioCacheUpdater along with
                    // the cache file name, the URI and the path. This also happens when the URI
                    // was found in the current map above.
                    if (!isCurrent) {
                        String downloadedPath = intent.getStringExtra(EXTRA_TO_PATH);
                        if (audioCacheFilename != null && audioCacheFilename.length() > 0 &&
                                uri != null && uri.length() > 0 &&
                                downloadedPath != null && downloadedPath.length() > 0) {
                            Intent i = new Intent("com.mivorio.dev603083.app835271.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copying every downloader extra carries the autoplay flag and
                                // PendingIntent along to the updater.
                                i.putExtras(intent.getExtras());
                            }
                            i.putExtra(EXTRA_AUDIO_CACHE_FILENAME, audioCacheFilename);
                            i.putExtra(EXTRA_IDENTIFIER, uri);
                            i.putExtra(EXTRA_PATH, downloadedPath);
                            // From Android O onward, a service started this way must call
                            // startForeground within a short time limit.
                            ContextCompat.startForegroundService(AudioCacheService.this, i);
                        }
                    }
                }
            } else if ("com.mivorio.dev603083.app835271.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0 && (isCurrent || cache.isCached(uri))) {
                    // Byte counts default to 0 when missing. With a total of 0, the progress bar
                    // has a maximum of 0.
                    long progressBytes = intent.getLongExtra("com.mivorio.dev603083.app835271.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev603083.app835271.extra.TOTAL_BYTES", 0);
                    String filename = intent.getStringExtra(EXTRA_TO_PATH);
                    if (filename != null) {
                        // Keeps only the last path segment for display, trying '/' first and then
                        // '\'. For example, "/data/cache/ab.tmp" becomes "ab.tmp", and a name with
                        // no separator is shown whole.
                        int startPos = filename.lastIndexOf('/');
                        if (startPos < 0) {
                            startPos = filename.lastIndexOf('\\');
                        }
                        if (startPos >= 0) {
                            startPos++;
                            filename = filename.substring(startPos);
                        }
                    } else {
                        filename = "";
                    }

                    // setProgress takes ints, so both long byte counts are cast to int here.
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();

                    // Posting under the foreground notification id updates the existing download
                    // notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.mivorio.dev603083.app835271.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0 && (isCurrent || cache.isCached(uri))) {
                    cache.setState(uri, CacheItem.State.CANCELLED);
                    // Only a current or pending download frees a foreground slot. A cancel that
                    // matched only because the URI was cached updates its state and nothing else.
                    if (isCurrent || isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        endForeground();
                    }
                }
            } else if ("com.mivorio.dev603083.app835271.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0 && (isCurrent || cache.isCached(uri))) {
                    cache.setState(uri, CacheItem.State.ERROR);
                    // A non-empty message is sent in EXTRA_FILE of BROADCAST_ERROR, the same extra
                    // that broadcastError fills with an empty string.
                    String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (message == null || message.length() == 0) {
                        broadcastError();
                    } else {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(BROADCAST_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(EXTRA_FILE, message);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    }
                    if (isCurrent || isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        endForeground();
                    }
                }
            }
        }
    }

    /**
     * Only results for savingFilename are handled. All three outcomes clear it and then start any
     * deferred load. Only SAVED advances lastSaveTime, so after a cancelled or failed save the
     * cache stays dirty and the next saveIfChanged tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev603083.app835271.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                if (file != null && file.equals(savingFilename)) {
                    // Using the start time means a change stamped while the save ran still counts
                    // as later than lastSaveTime.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(file);
                    savingFilename = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.mivorio.dev603083.app835271.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                if (file != null && file.equals(savingFilename)) {
                    broadcastCancelled(file);
                    savingFilename = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.mivorio.dev603083.app835271.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                if (file != null && file.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results in two modes: merge-and-delete loads started by preload, and plain
     * loads started by loadFile for the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev603083.app835271.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                if (file != null && file.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    if (mergeAndDelete) {
                        // Merging needs the loaded map to be in the registry under the loaded file
                        // name. If no map is registered under that name, the broadcast has no
                        // effect.
                        if (file != null && file.length() > 0 && !file.equals(currentFile)) {
                            AudioCacheMap tempCache = getCache(file);
                            if (tempCache != null) {
                                if (tempCache != null) {
                                    tempCache.deleteListener = deleteListener;
                                    tempCache.statusListener = statusListener;
                                    if (tempCache != cache && cache != null) {
                                        // The current map's entries are merged into the loaded
                                        // map, which then becomes current. It is registered under
                                        // currentFile rather than under the file it came from.
                                        tempCache.mergeFrom(cache);
                                    }
                                    cache = tempCache;
                                    registerCache(currentFile, cache);
                                }
                                // getFileStreamPath resolves the name in the app's private files
                                // directory. The deletion runs asynchronously, and its result is
                                // ignored.
                                File fileObject = getFileStreamPath(file);
                                String path = fileObject.getAbsolutePath();
                                if (fileObject.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                        }
                                    }).execute(path);
                                }
                                // Once merged, the source file is flagged not found, so preload
                                // never loads it again, and its registry entry is dropped.
                                markNotFound(AudioCacheService.this, file);
                                if (file != null && file.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(file);
                                }
                                // Stamping the change makes the merged map dirty, so the next
                                // saveIfChanged writes it under the current file.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(file);
                            }
                        }
                    } else {
                        // A plain load is applied only if the file is still the current one.
                        // loadingFilename is cleared only after switchCache, so if switchCache
                        // finds no registered map, its own loadFile call for the same name is
                        // skipped instead of starting the load again.
                        if (file.equals(currentFile)) {
                            switchCache(file, true);
                            if (file.equals(pendingFile)) {
                                pendingFile = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev603083.app835271.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                // A cancel for a load other than the one tracked is ignored.
                if (file != null && file.equals(loadingFilename)) {
                    broadcastCancelled(file);
                    loadingFilename = "";
                }
            } else if ("com.mivorio.dev603083.app835271.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // A missing file during a preload is only flagged, with no client broadcast. A
                // missing file during a tracked plain load is reported as an error.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, file);
                } else if (file != null && file.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.mivorio.dev603083.app835271.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // Errors from preload loads are silent. Only the tracked plain load reports an
                // error and clears loadingFilename.
                if (!mergeAndDelete && file != null && file.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Creates the registry on first use. An empty or null name is ignored, and a null map removes
     * the entry for that name.
     */
    public static void registerCache(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null when the name is empty, nothing has been registered yet, or no map is
     * registered under that name.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Writes prefix plus file name as true. apply() commits the change to memory at once and
     * writes it to disk in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_TAG, MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(SHARED_PREFS_KEY_NOTFOUND + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Each save registers the map under filename and stamps saveStartTime before the saver service
     * starts. A save under a different name replaces savingFilename, after which results for the
     * earlier name are ignored.
     */
    private void startSave(String filename, AudioCacheMap itemCache) {
        if (filename != null && filename.length() > 0 && itemCache != null && !filename.equals(savingFilename)) {
            Intent saver = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, itemCache);
            saver.putExtra(EXTRA_FILENAME, filename);
            savingFilename = filename;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saver);
        }
    }

    /**
     * Reuses a registered map, reattaching both listeners and, when merge is true, merging the
     * previous map into it. With no registered map, a fresh empty map is registered and a load is
     * started to fill it. currentFile is updated last, and the LOADED broadcast that checks it
     * arrives later.
     */
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap tempCache = getCache(filename);
        if (tempCache == null) {
            cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
            cache.statusListener = statusListener;
            registerCache(filename, cache);
            loadFile(filename);
        } else {
            tempCache.deleteListener = deleteListener;
            tempCache.statusListener = statusListener;
            if (merge && cache != null && tempCache != cache) {
                tempCache.mergeFrom(cache);
            }
            cache = tempCache;
        }
        currentFile = filename;
    }

    /**
     * With no current file the save is skipped, because startSave ignores empty names.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSave(currentFile, cache);
        }
    }

    private boolean hasChangedSinceSave() {
        // Strictly greater, so equal timestamps, including the initial 0 and 0, count as
        // unchanged.
        return lastChangeTime > lastSaveTime;
    }

    private void broadcastSaved(String file) {
        Intent i = new Intent();
        i.setAction(BROADCAST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, file);
        localBroadcastManager.sendBroadcast(i);
    }

    final void broadcastLoaded(String file) {
        Intent i = new Intent();
        i.setAction(BROADCAST_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, file);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Sent by startDownload when the requested file is already on disk, in place of a download.
     */
    private void broadcastAlreadyInCache(String uri, String path) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ALREADY_IN_CACHE);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FROM_URI, uri);
        i.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(i);
    }

    final void broadcastDownloaded(String uri, String path) {
        Intent i = new Intent();
        i.setAction(BROADCAST_DOWNLOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FROM_URI, uri);
        i.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(i);
    }

    private void broadcastDownloading(String uri, String path) {
        Intent i = new Intent();
        i.setAction(BROADCAST_DOWNLOADING);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FROM_URI, uri);
        i.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(i);
    }

    final void broadcastCancelled(String file) {
        Intent i = new Intent();
        i.setAction(BROADCAST_CANCELLED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, file);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Carries no message text, so receivers cannot tell which operation failed.
     */
    final void broadcastError() {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Unlike broadcastError, it carries both the message and the file or URI it concerns.
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_ERROR_MESSAGE, message);
        i.putExtra(EXTRA_FILE, file);
        localBroadcastManager.sendBroadcast(i);
    }

    final void broadcastDeleted(String uri, String path) {
        Intent i = new Intent();
        i.setAction(BROADCAST_DELETED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FROM_URI, uri);
        i.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(i);
    }

    private void saveFile(String filename) {
        // Saves the current map under whatever name is given, which switchFile uses to store the
        // outgoing map under its own name.
        startSave(filename, cache);
    }

    final void loadFile(String newFilename) {
        if (newFilename != null && newFilename.length() > 0) {
            // A name already being loaded is not loaded again. Starting a load for the deferred
            // name clears pendingFile.
            if (!newFilename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, newFilename);
                loadingFilename = newFilename;
                startService(intent);

                if (newFilename.equals(pendingFile)) {
                    pendingFile = "";
                }
            }
        }
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            String channelId = "audio_cache";
            // The channel id must match the channel created in onCreate. The notification is
            // ongoing and alerts only once, so repeated progress updates do not sound again.
            notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), channelId)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    public final boolean download(String uri, boolean autoplay) {
        // A convenience form of startDownload that never forces a re-download and passes no
        // autoplay PendingIntent.
        return startDownload(uri, false, autoplay, null);
    }

    public final boolean startDownload(String uri, boolean redownload, boolean autoplay, PendingIntent autoplayIntent) {
        // A URI that is already pending reports success without touching the foreground count, so
        // tapping twice starts one download.
        if (isPending(uri)) {
            return true;
        }
        // The service enters the foreground before the cache and network checks. Each call that
        // gets past the pending check adds one to activeDownloads, and one that queues nothing
        // takes it off again.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        showForeground(notification);

        // A null map or an empty URI falls through to the release at the end and returns false.
        if (cache != null && uri != null && uri.length() > 0) {
            if (!redownload && cache.isDownloaded(uri)) {
                String path = cache.getFilePath(uri);
                // If the map says the item is downloaded but the file is gone, the code falls
                // through and downloads it again.
                if ((new File(path)).exists()) {
                    cache.setState(uri, CacheItem.State.READY);
                    broadcastAlreadyInCache(uri, path);
                    endForeground();
                    return true;
                }
            }
            // When offline, nothing is queued, so the slot taken above is released and false is
            // returned.
            if (NetworkUtils.isConnected()) {
                cache.setState(uri, CacheItem.State.QUEUED);
                //Download to a temporary path inside the cache directory.
                new File(cache.getDirectory()).mkdirs();

                String path = cache.createTempPath(uri);
                // The temporary path is stored in the map and then read back through getFilePath,
                // so the downloader writes to exactly the path the map will report.
                cache.setPath(uri, path);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, uri);
                intent.putExtra(EXTRA_TO_PATH, cache.getFilePath(uri));
                intent.putExtra("com.mivorio.dev603083.app835271.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // Stamps the current cache file name so FileDownloaderReceiver can later tell
                // whether the result belongs to the map that is current at that time.
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
                intent.putExtra("com.mivorio.dev603083.app835271.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                intent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> unacceptableMimes = new ArrayList<>();
                unacceptableMimes.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev603083.app835271.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimes);
                startService(intent);

                // The URI becomes pending only after the downloader is started, and it owns the
                // foreground count taken above. For example, two downloads raise activeDownloads
                // to 2; the first DOWNLOADED lowers it to 1 and the service stays in the
                // foreground, and the second reaches 0, saves and leaves.
                addPending(uri);
                return true;
            }
        }
        endForeground();
        return false;
    }

    /** Takes one off the foreground count; at zero the cache is saved and the foreground left. */
    private void endForeground() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            // Clamping to zero keeps the counter usable after a release that had no matching
            // count, such as a current download that was never pending.
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled, by sending CANCEL to FileDownloader. The
     * foreground slot is freed later, when its CANCELLED broadcast reaches FileDownloaderReceiver.
     */
    public final void cancelDownload(String uri) {
        if (cache != null && uri != null && uri.length() > 0) {
            CacheItem.State currentState = cache.getState(uri);
            if (currentState == CacheItem.State.QUEUED || currentState == CacheItem.State.DOWNLOADING) {
                Intent downloadIntent = new Intent("com.mivorio.dev603083.app835271.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                downloadIntent.putExtra(EXTRA_FROM_URI, uri);
                downloadIntent.putExtra("com.mivorio.dev603083.app835271.extra.TIMESTAMP", System.currentTimeMillis());
                downloadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
                startService(downloadIntent);
            }
        }
    }

    /**
     * Returns true once the device is online and the map reports the item downloaded, even if the
     * path is empty or the deletion later fails. The outcome is reported only through the
     * callback's broadcasts.
     */
    public final boolean deleteCachedFile(final String uri) {
        boolean success = false;
        if (cache != null && uri != null && uri.length() > 0) {
            if (NetworkUtils.isConnected() && cache.isDownloaded(uri)) {
                final String path = cache.getFilePath(uri);
                if (path != null && path.length() > 0) {
                    if ((new File(path)).exists()) {
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onResult(boolean success) {
                                // A successful delete unmarks the entry as kept and returns it to
                                // READY, the same result as when the file was already gone.
                                if (success) {
                                    cache.setKept(uri, false);
                                    cache.setState(uri, CacheItem.State.READY);
                                    broadcastDeleted(uri, path);
                                } else {
                                    broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        task.execute(path);
                    } else {
                        // The file is already missing, so the entry is reset directly and nothing
                        // is broadcast.
                        cache.setKept(uri, false);
                        cache.setState(uri, CacheItem.State.READY);

                    }
                }
                success = true;
            }
        }
        return success;
    }

    /**
     * These accessors forward to the current map and return an empty string or false, or do
     * nothing, when the map is null after onDestroy.
     */
    public final String getCacheDirectory() {
        String result = "";
        if (cache != null) {
            result = cache.getDirectory();
        }
        return result;
    }

    public final String getFileName(String uri) {
        String result = "";
        if (cache != null) {
            result = cache.getFileName(uri);
        }
        return result;
    }

    public final String getFilePath(String uri) {
        String result = "";
        if (cache != null) {
            result = cache.getFilePath(uri);
        }
        return result;
    }

    public final boolean isCached(String uri) {
        boolean result = false;
        if (cache != null) {
            result = cache.isCached(uri);
        }
        return result;
    }

    public final boolean isDownloaded(String uri) {
        boolean result = false;
        if (cache != null) {
            result = cache.isDownloaded(uri);
        }
        return result;
    }

    public final void setSize(String uri, int bytes) {
        if (cache != null) {
            cache.setSize(uri, bytes);
        }
    }

    public final void setSizeAndState(String uri, int bytes, CacheItem.State state) {
        if (cache != null) {
            cache.setSizeAndState(uri, bytes, state);
        }
    }

    public final void setState(String uri, CacheItem.State state) {
        if (cache != null) {
            cache.setState(uri, state);
        }
    }

    public final void setKept(String uri, boolean keep) {
        if (cache != null) {
            cache.setKept(uri, keep);
        }
    }

    /**
     * Starts a merge-and-delete load of another cache file into the current one. It is skipped for
     * the current file and for files already flagged not found. filename must be non-null.
     */
    public final void preload(String filename) {
        if (filename.length() > 0) {
            boolean flaggedNotFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_TAG, MODE_PRIVATE);
                if (prefs != null) {
                    flaggedNotFound = prefs.getBoolean(SHARED_PREFS_KEY_NOTFOUND + filename, false);
                }
            }
            if (!flaggedNotFound && !filename.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                // The merge flag makes AudioCacheLoaderReceiver merge the current map into the
                // loaded one and delete the source file, instead of treating it as a plain load.
                intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(intent);
            }
        }
    }

    /**
     * Switching to the current file does nothing. If no file has been chosen yet, the entries
     * gathered so far are merged into the target map. Otherwise the outgoing map is registered and
     * saved under its own name and is not merged. With no map at all, the switch happens without
     * merging.
     */
    public final void switchFile(String filename) {
        if (filename.length() > 0) {
            boolean merge = false;
            if (cache != null) {
                if (filename.equals(currentFile)) {
                    return;
                } else {
                    if (currentFile == null || currentFile.length() <= 0) {
                        merge = true;
                    } else {
                        registerCache(currentFile, cache);
                        saveFile(currentFile);
                    }
                }
            }
            switchCache(filename, merge);
        }
    }

    /**
     * With no map, an empty item is returned instead of null.
     */
    public final CacheItem getItem(String uri) {
        CacheItem result;
        if (cache != null) {
            result = cache.getItem(uri);
        } else {
            result = CacheItem.empty();
        }
        return result;
    }

    @Override
    public final CacheItem.State getState(String uri) {
        CacheItem.State result = CacheItem.State.NONE;
        if (cache != null) {
            result = cache.getState(uri);
        }
        return result;
    }

    @Override
    public final int getProgress(String uri) {
        // -1 is the value returned when no map exists.
        int result = -1;
        if (cache != null) {
            result = cache.getProgress(uri);
        }
        return result;
    }

    final boolean isPending(String uri) {
        // This is null-safe for both the set and the URI, so callers need no checks of their own.
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    private void addPending(String uri) {
        if (pendingDownloads == null) {
            // The set is created on the first addition. It is set back to null by the receivers
            // once its last URI is removed.
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(uri);
    }
}
