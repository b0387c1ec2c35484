/*
 * Drives AudioCacheService under Robolectric against a loopback HttpServer. Paths ending in .mp3
 * answer with 40000 bytes of audio, .html paths with a four-byte page, and anything else with 404.
 * A local broadcast receiver records each cache broadcast by its short name, and each test starts
 * from a service that newService builds on the audio_cache.dat index. Steps that start downloads
 * or saves are followed by Device.drain before their outcome is checked. tearDown releases any
 * held slow download before it stops the server, and it destroys every service controller still
 * listed.
 */
package com.mivorio.dev603083.app835271;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The audio cache as the app drives it; a local HTTP server plays the podcast's host. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * All zeros; its length is the size every finished download must reach on disk.
     */
    static final byte[] AUDIO = new byte[40000];
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * slowStarted opens once a /slow path has sent its first 1000 bytes; slowRelease then lets
     * that handler send the rest.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    /**
     * Every controller is kept here so that tearDown can destroy it; a test that destroys one
     * itself removes it from the list first.
     */
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        Device.freshProcess();
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith(".mp3")) {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                // The full length is announced up front, but the body goes out in two writes. This
                // lets a /slow download be held after 1000 bytes and cancelled part-way.
                exchange.sendResponseHeaders(200, AUDIO.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(AUDIO, 0, 1000);
                    out.flush();
                    if (path.startsWith("/slow")) {
                        slowStarted.countDown();
                        // The wait is capped at ten seconds, so a test that never releases it
                        // cannot keep the server thread blocked indefinitely.
                        slowRelease.await(10, TimeUnit.SECONDS);
                    }
                    out.write(AUDIO, 1000, AUDIO.length - 1000);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            } else if (path.endsWith(".html")) {
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                // The length 4 matches the "<p/>" body. The text/html type gives the tests an
                // answer that succeeds but is not audio.
                exchange.sendResponseHeaders(200, 4);
                exchange.getResponseBody().write("<p/>".getBytes());
                exchange.close();
            } else {
                // A response length of -1 sends the status with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The regex removes everything up to the last "broadcast.", so a DOWNLOADED action
                // is stored as "DOWNLOADED", the form the assertions look for.
                broadcasts.add(intent.getAction().replaceAll(".*broadcast\\.", ""));
            }
        }, filter(AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_DELETED,
                AudioCacheService.BROADCAST_ERROR, AudioCacheService.BROADCAST_LOADED));
        service = newService();
    }

    @After
    public void tearDown() {
        // Counting down first unblocks any handler still waiting in a /slow response before the
        // server is stopped.
        slowRelease.countDown();
        server.stop(0);
        for (ServiceController<AudioCacheService> created : services) {
            created.destroy();
        }
    }

    /**
     * The default category is added because an IntentFilter matches only intents whose every
     * category it lists. AudioServiceTest uses this helper too.
     */
    static IntentFilter filter(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    /**
     * Registers the index file name, with a null second argument, before the service is created,
     * then points the new service at that file and drains. Calling it again after destroying a
     * service stands for a later run of the app.
     */
    private AudioCacheService newService() {
        AudioCacheService.registerCache("audio_cache.dat", null);
        services.add(Robolectric.buildService(AudioCacheService.class).create());
        AudioCacheService created = services.get(services.size() - 1).get();
        created.switchFile("audio_cache.dat");
        Device.drain(app, null);
        return created;
    }

    /**
     * The first download must reach DOWNLOADED, with all 40000 bytes in the cache directory and a
     * DOWNLOADED broadcast. Then startDownload with an autoplay PendingIntent must launch the
     * activity it wraps once two.mp3 finishes.
     */
    @Test
    public void downloadKeepsTheEpisodeAndAutoplaysWhenAsked() {
        String url = base + "one.mp3";
        assertTrue(service.download(url, false));
        Device.drain(app, null);
        assertTrue(service.isDownloaded(url));
        assertEquals(CacheItem.State.DOWNLOADED, service.getState(url));
        assertEquals(AUDIO.length, new File(service.getFilePath(url)).length());
        assertTrue(new File(service.getFilePath(url)).getParent().equals(service.getCacheDirectory()));
        assertTrue(broadcasts.contains("DOWNLOADED"));
        // Asked again, the kept episode is ready at once and the download notification goes.
        assertTrue(service.download(url, false));
        assertEquals(CacheItem.State.READY, service.getState(url));
        assertTrue(shadowOf(service).isForegroundStopped());

        Intent play = new Intent(app, Website621044.class);
        PendingIntent autoplay = PendingIntent.getActivity(app, 0, play, PendingIntent.FLAG_IMMUTABLE);
        assertTrue(service.startDownload(base + "two.mp3", false, true, autoplay));
        Device.drain(app, null);
        assertEquals(play.getComponent(), shadowOf(app).getNextStartedActivity().getComponent());
    }

    /**
     * page.html gets a 200 text/html answer and missing.mp4 gets a 404, and both must end in ERROR
     * with no kept file. With no active network, download returns false at once: it starts no
     * service, leaves the foreground and records nothing for the URL.
     */
    @Test
    public void refusedAnswersAndNoNetworkKeepNothing() {
        for (String url : new String[] {base + "page.html", base + "missing.mp4"}) {
            assertTrue(service.download(url, false));
            Device.drain(app, null);
            assertEquals(url, CacheItem.State.ERROR, service.getState(url));
            assertFalse(url, service.isDownloaded(url));
        }

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(service.download(base + "offline.mp3", false));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(service.isCached(base + "offline.mp3"));
    }

    /**
     * The two download calls queue two start intents, which the test hands to one FileDownloader
     * with start ids 1 and 2, so one.mp3 waits behind the held slow.mp3. After the cancel, the
     * next queued intent is delivered with id 3, and the downloader must not have stopped itself.
     */
    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String url = base + "slow.mp3";
        String next = base + "one.mp3";
        service.download(url, false);
        service.download(next, false);
        Intent request = shadowOf(app).getNextStartedService();
        Intent queued = shadowOf(app).getNextStartedService();
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, request).create();
        downloader.startCommand(0, 1);
        downloader.get().onStartCommand(queued, 0, 2);
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));

        service.cancelDownload(url);
        downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 3);
        assertFalse(shadowOf(downloader.get()).isStoppedBySelf());
        slowRelease.countDown();
        // Polls for up to 500 rounds of 10 ms, idling the main looper each round so posted
        // main-thread work runs, until one.mp3 is kept. The extra pause and idle give remaining
        // main-thread work a chance to run before the states are checked.
        for (int i = 0; i < 500 && !service.isDownloaded(next); i++) {
            Device.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Device.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.State.CANCELLED, service.getState(url));
        assertFalse(service.isDownloaded(url));
        assertTrue(service.isDownloaded(next));
        // A cancel with nothing named cancels whatever runs.
        downloader.get().onStartCommand(new Intent("com.mivorio.dev603083.app835271.FileDownloader.action.CANCEL"), 0, 4);
        downloader.destroy();
    }

    /**
     * Runs FileDownloader directly for two.mp3, which was first given a STOPPED state, while
     * one.mp3 is still queued. two.mp3 must reach DOWNLOADED while the service stays in the
     * foreground, and the service leaves the foreground only after its own download has been
     * drained.
     */
    @Test
    public void aDownloadStartedElsewhereLeavesOursInTheForeground() throws Exception {
        String other = base + "two.mp3";
        service.setState(other, CacheItem.State.STOPPED);
        service.download(base + "one.mp3", false);
        Intent elsewhere = new Intent(app, FileDownloader.class).putExtra(AudioCacheService.EXTRA_FROM_URI, other)
                .putExtra(AudioCacheService.EXTRA_TO_PATH, new File(service.getCacheDirectory(), "two.mp3").getPath());
        Robolectric.buildService(FileDownloader.class, elsewhere).create().get().onHandleIntent(elsewhere);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.State.DOWNLOADED, service.getState(other));
        assertFalse(shadowOf(service).isForegroundStopped());

        Device.drain(app, null);
        assertTrue(service.isDownloaded(base + "one.mp3"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /**
     * The cache is saved once by a hand-run AudioCacheSaver, and second.mp3 changes after that
     * run. A later requestSave must write that change, as read back from audio_cache.dat.
     */
    @Test
    public void aChangeMadeWhileSavingIsSavedNextTime() throws Exception {
        service.setState(base + "first.mp3", CacheItem.State.ERROR);
        service.onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE), 0, 1);
        Intent save = shadowOf(app).getNextStartedService();
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        Device.sleep(5);
        service.setState(base + "second.mp3", CacheItem.State.ERROR);
        shadowOf(Looper.getMainLooper()).idle();

        AudioCacheService.requestSave(app, service);
        Device.drain(app, null);
        assertEquals(CacheItem.State.ERROR, AudioCacheMap.read(app, "audio_cache.dat", 10).getState(base + "second.mp3"));
    }

    /**
     * Deleting a kept episode must remove its file, clear its downloaded flag and send DELETED.
     */
    @Test
    public void deleteRemovesTheDownloadedFile() {
        String url = base + "one.mp3";
        service.download(url, false);
        Device.drain(app, null);
        String path = service.getFilePath(url);
        assertTrue(service.deleteCachedFile(url));
        Device.drain(app, null);
        assertFalse(new File(path).exists());
        assertFalse(service.isDownloaded(url));
        assertTrue(broadcasts.contains("DELETED"));
    }

    /**
     * A new service on the same file must read back the saved index: the state, the file path, the
     * size set with setSize (which getProgress returns) and the ERROR entry. preload then folds in
     * an older index saved under another name. It must add old.mp3 with its size of 5000, keep the
     * existing entries and delete the older file.
     */
    @Test
    public void indexComesBackInALaterRunAndOlderFilesFoldIn() throws Exception {
        String kept = base + "one.mp3";
        service.download(kept, false);
        Device.drain(app, null);
        service.setSize(kept, 61000);
        service.setState(base + "failed.mp3", CacheItem.State.ERROR);
        service.onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE), 0, 1);
        Device.drain(app, null);

        AudioCacheMap older = new AudioCacheMap(10, null);
        older.setState(base + "old.mp3", CacheItem.State.STOPPED);
        older.setSize(base + "old.mp3", 5000);
        older.write(app, "Podcast39961_cache.dat");

        String path = service.getFilePath(kept);
        // remove(0) takes the first controller out of the list, so tearDown does not destroy it a
        // second time.
        services.remove(0).destroy();
        Device.drain(app, null);
        AudioCacheService later = newService();
        assertEquals(CacheItem.State.DOWNLOADED, later.getState(kept));
        assertTrue(later.isDownloaded(kept));
        assertEquals(path, later.getFilePath(kept));
        assertEquals(61000, later.getProgress(kept));
        assertEquals(CacheItem.State.ERROR, later.getState(base + "failed.mp3"));
        assertFalse(later.isDownloaded(base + "failed.mp3"));

        later.preload("Podcast39961_cache.dat");
        Device.drain(app, null);
        assertEquals(5000, later.getProgress(base + "old.mp3"));
        assertTrue(later.isDownloaded(kept));
        assertFalse(app.getFileStreamPath("Podcast39961_cache.dat").exists());
    }

    /**
     * The download is queued under audio_cache.dat, and the service switches to another index
     * before the download finishes. The finished download must then be recorded in audio_cache.dat
     * on disk and be absent from the current index.
     */
    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        String url = base + "one.mp3";
        service.download(url, false);
        service.switchFile("Podcast39961_cache.dat");
        Device.drain(app, null);
        assertFalse(service.isCached(url));
        AudioCacheMap recorded = AudioCacheMap.read(app, "audio_cache.dat", 10);
        assertTrue(recorded.isDownloaded(url));
        assertEquals(CacheItem.State.DOWNLOADED, recorded.getState(url));
        assertNotNull(recorded.getFilePath(url));
        assertTrue(broadcasts.contains("DOWNLOADED"));
    }
}
