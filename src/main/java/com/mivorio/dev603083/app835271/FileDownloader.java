/*
 * Downloads one URL at a time to a file on the IntentService worker thread and reports each stage
 * through local broadcasts that carry the request's own extras. onHandleIntent reads the request
 * and calls downloadFile. downloadFile holds a Wi-Fi lock, announces DOWNLOADING, streams the body
 * through HttpDownloads with a DownloadProgressReporter, and broadcasts ERROR on I/O failure.
 * Cancel commands are matched in onStartCommand on the main thread. It sets the shared volatile
 * cancelled flags on the service and on the current reporter, which the worker then sees and
 * answers with CANCELLED instead of DOWNLOADED.
 */
package com.mivorio.dev603083.app835271;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * The uri and timestamp of the download in progress are written by the worker in
     * onHandleIntent and read by onStartCommand to decide whether a cancel applies.
     */
    private volatile String uri;
    private volatile long timestamp;
    /**
     * Set by a matching cancel or by onDestroy, and checked after downloadFile returns to choose
     * CANCELLED over DOWNLOADED.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, so every broadcast helper depends on onCreate having run first.
     */
    androidx.localbroadcastmanager.content.LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    private void broadcastError(String uri, String error, Intent sourceIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev603083.app835271.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // include data from the source intent in the broadcasts
        if (sourceIntent != null) {
            // Request extras are copied first so that FROM_URI and the message put below replace
            // any same-named keys from the request.
            broadcastIntent.putExtras(sourceIntent.getExtras());
        }

        broadcastIntent.putExtra("com.mivorio.dev603083.app835271.extra.FROM_URI", uri);
        broadcastIntent.putExtra("com.mivorio.dev603083.app835271.extra.ERROR_MESSAGE", error);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastCancelled(String uri, Intent sourceIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev603083.app835271.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // include data from the source intent in the broadcasts
        if (sourceIntent != null && sourceIntent.getExtras() != null) {
            broadcastIntent.putExtras(sourceIntent.getExtras());
        }

        broadcastIntent.putExtra("com.mivorio.dev603083.app835271.extra.FROM_URI", uri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel command is no download: it is queued only so that the service stops after it.
        if ("com.mivorio.dev603083.app835271.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // The service lives on after a cancel, so each download starts uncancelled.
        cancelled = false;
        // Stored in fields before the transfer starts so that a cancel arriving during it can be
        // compared against them.
        this.uri = intent.getStringExtra("com.mivorio.dev603083.app835271.extra.FROM_URI");
        this.timestamp = intent.getLongExtra("com.mivorio.dev603083.app835271.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.dev603083.app835271.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev603083.app835271.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.mivorio.dev603083.app835271.extra.UNACCEPTABLE_MIME_TYPES");
        // A missing flag means overwrite; with false, an existing file is returned without any
        // network access and then reported as DOWNLOADED.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev603083.app835271.extra.OVERWRITE", true);
        if (uri != null && toPath != null) {
            File file = downloadFile(this.uri, toPath, acceptHeader, unacceptableTypes, overwrite, intent);
            // Checked before the null-file test, so a cancelled download reports CANCELLED whether
            // downloadFile returned a file or null.
            if (cancelled) {
                broadcastCancelled(uri, intent);
                return;
            }
            if (file != null) {
                broadcastDownloaded(uri, file.getAbsolutePath(), intent);
            }
        } else {
            // Either the source uri or the target path is missing; the error carries whichever uri
            // was given, possibly null.
            broadcastError(uri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    /**
     * Returns the target file when it was written or skipped as already present, and null after an
     * I/O failure, which it has already broadcast as ERROR; a path naming a directory gets a file
     * name guessed from the URL.
     */
    private File downloadFile(String uriString, String toPath, String acceptHeader, Collection<String> unacceptableTypes, boolean overwrite, Intent sourceIntent) {
        if (uriString == null || toPath == null) {
            return null;
        }
        File file = new File(toPath);
        if (file.isDirectory()) {
            // toPath is referring to a directory
            // attempt to guess the filename
            String filename = URLUtil.guessFileName(uriString, null, null);
            if (filename != null) {
                file = new File(file, filename);
            } else {
                // Thrown before the try below, so it escapes onHandleIntent without any broadcast.
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
        }
        if (!overwrite && file.exists()) {
            return file;
        }

        WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader"); // lock wifi during download
        try {
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees the lock however
                // many times acquire ran.
                wifiLock.setReferenceCounted(false);
                try {
                    // A failed acquire is logged and ignored, so the download goes ahead without
                    // the lock.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            String path = file.getAbsolutePath();
            Intent broadcastIntent = new Intent();
            // DOWNLOADING announces the resolved absolute target path before any network request
            // is made.
            broadcastIntent.setAction("com.mivorio.dev603083.app835271.FileDownloader.broadcast.DOWNLOADING");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // include data from the source intent in the broadcasts
            if (sourceIntent != null) {
                broadcastIntent.putExtras(sourceIntent.getExtras());
            }

            broadcastIntent.putExtra("com.mivorio.dev603083.app835271.extra.FROM_URI", uriString);
            broadcastIntent.putExtra("com.mivorio.dev603083.app835271.extra.TO_PATH", path);
            broadcastManager.sendBroadcast(broadcastIntent);

            // Kept in a field so onStartCommand and onDestroy can flag this download's reporter;
            // the request intent is copied for its progress broadcasts.
            reporter = new DownloadProgressReporter(uriString, new Intent(sourceIntent));
            if (uriString == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            HttpURLConnection connection = HttpDownloads.openConnection(uriString, acceptHeader, null, 30000, 60000);
            // A null connection skips the transfer, yet the file is still returned and later
            // reported as DOWNLOADED.
            if (connection != null) {
                if (unacceptableTypes != null && HttpDownloads.hasUnacceptableContentType(connection, unacceptableTypes)) {
                    // FileNotFoundException is an IOException, so a rejected content type lands in
                    // the catch below and becomes an ERROR broadcast with this message.
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                HttpDownloads.downloadToFile(connection, file, reporter);
            }
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(uriString, e.getMessage(), sourceIntent);
        } finally {
            // Runs after success, I/O errors and uncaught exceptions alike, so the lock is
            // released on every exit from the try.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return null;
    }

    /**
     * Volatile because it is replaced on the worker thread and read by onStartCommand and
     * onDestroy on the main thread.
     */
    volatile DownloadProgressReporter reporter;

    /**
     * The progress callback handed to HttpDownloads turns each byte count into a PROGRESS
     * broadcast and tells the caller whether the download has been cancelled.
     */
    final class DownloadProgressReporter implements HttpDownloads.ProgressListener {
        volatile boolean cancelled;
        private long totalBytes;
        private String uri;
        private Intent sourceIntent;

        DownloadProgressReporter(String uri, Intent sourceIntent) {
            this.uri = uri;
            this.sourceIntent = sourceIntent;
        }

        @Override
        public final boolean onProgress(long bytes) {

            // Once cancelled, progress broadcasts stop and true is returned on every later call.
            if (!cancelled) {
                FileDownloader.this.broadcastProgress(this.uri, bytes, this.totalBytes, sourceIntent);
            }
            return cancelled;
        }

        @Override
        public final int getBufferSize() {
            // The buffer is 5% of the total size with a 2 MiB floor. For example, 100 MiB gives 5
            // MiB, 10 MiB gives 512 KiB so 2 MiB is used, and a total still at 0 also gives 2 MiB.
            return Math.max((int) (totalBytes * .05), 2 * 1024 * 1024);
        }

        @Override
        public final void setTotalBytes(long total) {
            this.totalBytes = total;
        }

    }

    private void broadcastProgress(String uri, long bytes, long totalBytes, Intent sourceIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev603083.app835271.FileDownloader.broadcast.PROGRESS");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // include data from the source intent in the broadcasts
        if (sourceIntent != null) {
            broadcastIntent.putExtras(sourceIntent.getExtras());
        }

        broadcastIntent.putExtra("com.mivorio.dev603083.app835271.extra.FROM_URI", uri);
        broadcastIntent.putExtra("com.mivorio.dev603083.app835271.extra.PROGRESS_BYTES", bytes);
        broadcastIntent.putExtra("com.mivorio.dev603083.app835271.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastDownloaded(String uri, String toPath, Intent sourceIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev603083.app835271.FileDownloader.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // include data from the source intent in the broadcasts
        if (sourceIntent != null) {
            broadcastIntent.putExtras(sourceIntent.getExtras());
        }

        broadcastIntent.putExtra("com.mivorio.dev603083.app835271.extra.FROM_URI", uri);
        broadcastIntent.putExtra("com.mivorio.dev603083.app835271.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Runs on the main thread as each command arrives, before super queues it for onHandleIntent,
     * so a cancel reaches the running download instead of waiting behind it in the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev603083.app835271.FileDownloader.action.CANCEL")) {
                String uri = intent.getStringExtra("com.mivorio.dev603083.app835271.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.mivorio.dev603083.app835271.extra.TIMESTAMP", 0);
                boolean timeOk = true;
                // A zero timestamp on either side skips the age check. For example, a cancel
                // stamped 150 against a download stamped 200 is ignored, while one stamped 250 or
                // 0 passes.
                if (timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp) {
                    // ignore cancel commands for older downloads
                    timeOk = false;
                }
                // A cancel without a uri stops whatever is running; one with a uri must equal the
                // current non-empty uri and pass the age check.
                if (uri == null || (uri.length() > 0 && uri.equals(this.uri) && timeOk)) {
                    cancelled = true;
                    if (reporter != null) {
                        reporter.cancelled = true;
                    }
                    broadcastCancelled(this.uri, intent);
                }
            }
        }
        // The cancel intent is still queued, and onHandleIntent returns at once when it reaches
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Raising both flags lets a transfer still running on the worker stop at its next progress
        // callback.
        cancelled = true;
        if (reporter != null) {
            reporter.cancelled = true;
        }
        super.onDestroy();
    }
}
