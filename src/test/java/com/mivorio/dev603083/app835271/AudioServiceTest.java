/*
 * Drives AudioService under Robolectric with ShadowMediaPlayer in place of real playback: every
 * source reports 3000 ms of audio with no preparation delay, and BROKEN raises a media error 500
 * ms in. A local receiver keeps the STATE extra and the current item from each state broadcast,
 * and the message from each error broadcast. The playlist holds three FeedServer episodes followed
 * by BROKEN, each titled by its last path segment. Commands go straight to onStartCommand, and the
 * main looper is idled after each one so that posted work and broadcasts run before the asserts.
 */
package com.mivorio.dev603083.app835271;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/** The player as the podcast screens drive it: PLAY, PAUSE, STOP, PREV, NEXT and the track's end. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String PREFIX = "com.mivorio.dev603083.app835271.";
    private static final String BROKEN = "http://localhost:8098/podcast/broken.wav";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> states = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private AudioItem lastItem;
    private AudioService player;
    private Playlist playlist;

    @Before
    public void setUp() {
        Device.freshProcess();
        // Every data source gets this default; addMediaInfo below overrides it for BROKEN only.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(3000, 0));
        MediaInfo broken = new MediaInfo(3000, 0);
        broken.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(BROKEN), broken);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().endsWith("ERROR")) {
                    errors.add(intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
                } else {
                    states.add(intent.getStringExtra(PREFIX + "extra.STATE"));
                    lastItem = intent.getParcelableExtra(PREFIX + "extra.CURRENT_ITEM");
                }
            }
        }, AudioCacheServiceTest.filter(PREFIX + "broadcast.STATE_CHANGED", PREFIX + "broadcast.ERROR"));
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.path = "Podcast39961/podcast_playlist_835271_603083_39961";
        expander.items = new ArrayList<>();
        for (String url : new String[] {FeedServer.episode(1), FeedServer.episode(2), FeedServer.episode(3), BROKEN}) {
            AudioItem.Builder builder = new AudioItem.Builder();
            builder.url = url;
            builder.title = url.substring(url.lastIndexOf('/') + 1);
            expander.items.add(builder.build());
        }
        playlist = expander.build();
    }

    @After
    public void tearDown() {
        ShadowMediaPlayer.resetStaticState();
    }

    private void startPlayer() {
        player = Robolectric.buildService(AudioService.class).create().get();
        player.setPlaylist(playlist);
        player.setCacheUpdates(true);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(PREFIX + "audio.action." + action, null, app, AudioService.class);
        if (trackIndex >= 0) {
            // The track index and player type 2 are sent only when an index is given, so PAUSE,
            // NEXT, PREV and STOP act on the current track.
            intent.putExtra(PREFIX + "extra.TRACK_INDEX", trackIndex).putExtra(PREFIX + "extra.PLAYER_TYPE", 2);
        }
        player.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private DataSource dataSource() throws Exception {
        // Reads the service's private player field by reflection to see which data source it
        // handed to the MediaPlayer.
        Field field = AudioService.class.getDeclaredField("player");
        field.setAccessible(true);
        return shadowOf((MediaPlayer) field.get(player)).getDataSource();
    }

    /**
     * Plays index 1 (episode 2), seeks to 1200 ms and pauses, and expects that position to hold.
     * It then steps NEXT to index 2 and PREV twice back to 0; one more PREV from index 0 wraps to
     * the last index, 3.
     */
    @Test
    public void playsPausesSeeksSkipsAndStops() throws Exception {
        startPlayer();
        send("PLAY", 1);
        assertTrue(player.isPlaying());
        assertEquals("Playing", states.get(states.size() - 1));
        assertEquals(FeedServer.episode(2), lastItem.url);
        assertEquals(DataSource.toDataSource(FeedServer.episode(2)), dataSource());
        assertEquals(1, player.currentTrackIndex);

        player.seekTo(1200);
        send("PAUSE", -1);
        assertTrue(player.isPaused());
        assertEquals(1200, player.getPosition());

        send("NEXT", -1);
        assertEquals(FeedServer.episode(3), player.getCurrentItem().url);
        send("PREV", -1);
        send("PREV", -1);
        assertEquals(0, player.currentTrackIndex);
        send("PREV", -1);
        assertEquals(3, player.currentTrackIndex);

        send("STOP", -1);
        assertTrue(player.isStopped());
        assertEquals("Stopped", states.get(states.size() - 1));
    }

    /**
     * The cache service downloads episode 2 from a FeedServer that is stopped straight afterwards.
     * Registering the service for bindService lets the player reach it, and playback must then use
     * the downloaded file. After 1500 ms of playback, PAUSE must record PAUSED with a cached
     * progress equal to the player's position, at least 1000 ms.
     */
    @Test
    public void playsTheDownloadedFileAndKeepsItsPosition() throws Exception {
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        FeedServer feed = new FeedServer();
        try {
            cache.download(FeedServer.episode(2), false);
            Device.drain(app, null);
        } finally {
            feed.stop();
        }
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), new LocalBinder<>(cache));
        startPlayer();
        send("PLAY", 1);
        assertEquals(DataSource.toDataSource(cache.getFilePath(FeedServer.episode(2))), dataSource());
        assertTrue(player.isCachedPlayback());
        assertEquals(CacheItem.State.PLAYING, cache.getState(FeedServer.episode(2)));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        send("PAUSE", -1);
        assertEquals(CacheItem.State.PAUSED, cache.getState(FeedServer.episode(2)));
        assertEquals(player.getPosition(), cache.getProgress(FeedServer.episode(2)));
        assertTrue(player.getPosition() >= 1000);
    }

    @Test
    public void followsTheRepeatModeAtATracksEnd() {
        // Removing BROKEN leaves indices 0 to 2, and each 3100 ms idle runs just past one 3000 ms
        // track. ONE_TRACK replays index 1, ALL_TRACKS wraps from the last index to 0, and OFF
        // stops on index 2.
        playlist.items.remove(3);
        startPlayer();
        player.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send("PLAY", 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals(1, player.currentTrackIndex);
        assertTrue(player.isPlaying());

        player.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send("PLAY", 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals(0, player.currentTrackIndex);
        assertTrue(player.isPlaying());

        player.setRepeatMode(Playlist.RepeatMode.OFF);
        send("PLAY", 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertTrue(player.isStopped());
        assertEquals(2, player.currentTrackIndex);
    }

    /**
     * Index 3 is BROKEN, so idling for 600 ms passes its error at 500 ms. Exactly one error
     * broadcast is expected, and the player must end stopped.
     */
    @Test
    public void aMediaErrorIsReportedAndStops() {
        startPlayer();
        send("PLAY", 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(1, errors.size());
        assertTrue(player.isStopped());
    }
}
