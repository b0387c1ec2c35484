/*
 * Drives the podcast's playlist manager service through its intent handler for EXPAND, LOAD and
 * CANCEL requests. Each local broadcast it sends is recorded as its action suffix plus any status
 * extra. A local FeedServer answers the feed fetch. Each test starts from a reset broadcast
 * manager and cache registry, so receivers and data from an earlier test do not leak in.
 * Assertions compare the ordered list of recorded broadcasts with what the screen expects.
 */
package com.mivorio.dev603083.app835271;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The playlist manager's jobs, as the podcast screen asks for them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PREFIX = "com.mivorio.dev603083.app835271.";
    private static final String FILENAME = "Podcast39961_playlist.json";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private FeedServer feed;

    @Before
    public void setUp() throws Exception {
        // Must come before the receiver is registered: it drops the broadcast manager singleton,
        // so a receiver registered earlier would sit on the discarded instance and record nothing.
        Device.freshProcess();
        feed = new FeedServer();
        String manager = PREFIX + "Podcast39961.PlaylistManager.broadcast.";
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(PREFIX + "PlaylistManager.extra.STATUS");
                // For example, an action ending in PLAYLIST_NOT_LOADED with status STALE is stored
                // as "PLAYLIST_NOT_LOADED STALE"; with no status extra only the suffix is kept, as
                // in "PLAYLIST_SAVED".
                broadcasts.add(intent.getAction().substring(manager.length()) + (status == null ? "" : " " + status));
            }
        }, AudioCacheServiceTest.filter(manager + "PLAYLIST_LOADED", manager + "PLAYLIST_NOT_LOADED",
                manager + "PLAYLIST_EXPANDED", manager + "PLAYLIST_SAVED", manager + "ERROR"));
    }

    @After
    public void tearDown() {
        feed.stop();
    }

    /** The EXPAND request of the podcast screen. */
    private Intent expandIntent() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.path = "Podcast39961/podcast_playlist_835271_603083_39961";
        expander.detailActivityName = PREFIX + "Podcast39961_Episode";
        // The expander's playlist is installed as the manager's current playlist before the
        // request, and the tests read the expanded result back from the same static slot.
        Podcast39961_PlaylistManager.setCurrentPlaylist(expander.build());
        // With SAVE_AFTER_EXPANDING set, a successful run is expected to broadcast
        // PLAYLIST_EXPANDED and then PLAYLIST_SAVED, writing FILENAME for loadIntent to read
        // later.
        return new Intent(PREFIX + "Podcast39961.PlaylistManager.action.EXPAND", null, app, Podcast39961_PlaylistManager.class)
                .putExtra(PREFIX + "PlaylistManager.extra.FILES_RES_ID", R.array.Podcast39961_track_files)
                .putExtra(PREFIX + "PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast39961_track_titles)
                .putExtra(PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast39961_track_descriptions)
                .putExtra(PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast39961_track_types)
                .putExtra(PREFIX + "PlaylistManager.extra.FILENAME", FILENAME)
                .putExtra(PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    }

    /**
     * maxAge is in milliseconds: a saved file older than this is reported as PLAYLIST_NOT_LOADED
     * with status STALE, and a younger one loads as FRESH.
     */
    private Intent loadIntent(long maxAge) {
        return new Intent(PREFIX + "Podcast39961.PlaylistManager.action.LOAD", null, app, Podcast39961_PlaylistManager.class)
                .putExtra(PREFIX + "PlaylistManager.extra.FILENAME", FILENAME)
                .putExtra(PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    }

    private void run(Intent intent) {
        // The service is created, but onHandleIntent runs on this thread, so the whole job
        // finishes before returning. Idling the main looper then delivers the local broadcasts it
        // posted before the assertions read the list.
        ServiceController<Podcast39961_PlaylistManager> manager = Robolectric.buildService(Podcast39961_PlaylistManager.class, intent).create();
        manager.get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void expandsTheFeedSavesItAndLoadsItBackWhileFresh() throws Exception {
        // The player already holds the list as it stood before the feed was read.
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        Intent expand = expandIntent();
        // The player receives the list before expansion, and afterwards its size is checked to be
        // 3. The player is therefore expected to see the expanded items without being handed the
        // list again.
        player.setPlaylist(Podcast39961_PlaylistManager.getCurrentPlaylist());
        run(expand);
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
        Playlist expanded = Podcast39961_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, player.getPlaylist().size());
        assertEquals("Harbour Notes", expanded.title);
        assertEquals(3, expanded.size());
        AudioItem second = expanded.getItem(1);
        assertEquals(FeedServer.episode(2), second.url);
        assertEquals("Episode 2: Nets", second.title);
        assertEquals("Mon, 09 Nov 2026 08:00:00 +0000", second.pubDate);
        assertEquals(2, second.durationSeconds);
        assertEquals("Ann Shore", second.artist);
        assertEquals(AudioItem.Type.REMOTE, second.type);
        assertEquals(3, expanded.getItem(2).durationSeconds);
        assertEquals("Podcast39961", expanded.classNameSuffix);
        assertEquals(PREFIX + "Podcast39961_Episode", expanded.className);

        broadcasts.clear();
        // One day is far more than the age of the file just written, so the load succeeds and the
        // status is FRESH.
        run(loadIntent(TimeUnit.DAYS.toMillis(1)));
        assertEquals(List.of("PLAYLIST_LOADED"), broadcasts);
        assertEquals(PlaylistStatus.FRESH, Podcast39961_PlaylistManager.getStatus(app));
        Playlist loaded = Podcast39961_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.isSameList(expanded));
        assertEquals(expanded.items, loaded.items);
        assertEquals(PREFIX + "Podcast39961_Episode", loaded.className);

        broadcasts.clear();
        // Sleeping 5 ms makes the file older than the 1 ms limit passed next, so that load is
        // refused as STALE.
        Thread.sleep(5);
        run(loadIntent(1));
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), broadcasts);
    }

    @Test
    public void missingFileAndBadFeedsAreReported() throws Exception {
        // Nothing has been saved yet in this test, so LOAD reports NOT_FOUND.
        run(loadIntent(TimeUnit.DAYS.toMillis(1)));
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), broadcasts);

        broadcasts.clear();
        feed.malformed = true;
        run(expandIntent());
        // With the server stopped, the second expansion cannot connect. The HTML feed and the
        // refused connection are both expected to yield the same ERROR_EXPANDING status.
        feed.stop();
        run(expandIntent());
        assertEquals(List.of("ERROR ERROR_EXPANDING", "ERROR ERROR_EXPANDING"), broadcasts);
    }

    @Test
    public void cancelStopsARunningExpansion() throws Exception {
        // The feed answer is held back, so the expansion is still waiting on the network when
        // CANCEL arrives.
        feed.hold = true;
        Intent expand = expandIntent();
        ServiceController<Podcast39961_PlaylistManager> manager = Robolectric.buildService(Podcast39961_PlaylistManager.class, expand).create();
        // onHandleIntent runs on its own thread because it blocks on the held answer. The test
        // thread waits on requested to know the fetch has begun before cancelling.
        Thread worker = new Thread(() -> manager.get().onHandleIntent(expand));
        worker.start();
        assertTrue(feed.requested.await(10, TimeUnit.SECONDS));
        // CANCEL reaches the same service instance through onStartCommand while the worker is
        // blocked. Releasing the answer afterwards lets the worker go on and see the cancellation.
        manager.get().onStartCommand(new Intent(PREFIX + "Podcast39961.PlaylistManager.action.CANCEL"), 0, 2);
        feed.release.countDown();
        // The bounded join ensures the cancelled job has posted its broadcast before the looper is
        // idled. Exactly one ERROR with CANCELLED_EXPANDING is expected, and no PLAYLIST_EXPANDED.
        worker.join(10000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("ERROR CANCELLED_EXPANDING"), broadcasts);
    }
}
