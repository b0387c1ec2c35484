/*
 * Exercises the episode screen as reached from the list screen. Each test builds the list activity
 * against a Device that runs the cache and player services, with a local FeedServer answering
 * requests. An episode is then opened from the intent that the list's openEpisode starts. After
 * each user action, device.run() delivers started services and idles the main looper, so the views
 * reflect the player and cache before the assertions. Tests cover the header and up navigation,
 * play, seek, pause and resume, downloads with cancel and delete, rewind, sharing, and following
 * the player to its next track.
 */
package com.mivorio.dev603083.app835271;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The episode screen, opened from the list screen with the stand-in host's feed. */
@RunWith(RobolectricTestRunner.class)
public class Podcast39961EpisodeTest {
    private FeedServer feed;
    private Device device;
    private Podcast39961 list;
    private Podcast39961_Episode episode;

    @Before
    public void setUp() throws Exception {
        feed = new FeedServer();
        // Every source the shadow media player opens reports 60000 ms of duration with no
        // preparation delay, long enough for the 20 s and 30 s seeks made below.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The Device is built before the list activity so the screen's bind requests resolve to
        // the services it registered; run() then lets the list finish loading its feed.
        device = new Device();
        list = Robolectric.buildActivity(Podcast39961.class).setup().get();
        device.run();
    }

    @After
    public void tearDown() {
        feed.stop();
    }

    /** Taps the episode's row in the list and opens what the tap starts. */
    private ActivityController<Podcast39961_Episode> open(int position) {
        // openEpisode only starts an activity. The episode screen is built from the intent
        // captured on the list, so its extras are the ones the list really sends.
        list.openEpisode(position);
        ActivityController<Podcast39961_Episode> controller = Robolectric.buildActivity(Podcast39961_Episode.class,
                shadowOf(list).getNextStartedActivity()).setup();
        episode = controller.get();
        device.run();
        return controller;
    }

    private String text(int id) {
        return ((TextView) episode.findViewById(id)).getText().toString();
    }

    /**
     * The option is looked up on the toolbar's menu, and run() lets the services act on whatever
     * the option started.
     */
    private void option(int id) {
        MenuItem item = ((Toolbar) episode.findViewById(R.id.toolbar)).getMenu().findItem(id);
        episode.onOptionsItemSelected(item);
        device.run();
    }

    @Test
    public void showsTheEpisodeUnderItsListScreen() {
        open(1);
        assertEquals("Episode 2: Nets", text(R.id.title_text));
        assertEquals("2 of 3", text(R.id.track_text));
        assertTrue(text(R.id.date_text), text(R.id.date_text).contains("Nov 9"));
        assertEquals("Mending nets on the quay.", text(R.id.description_text));
        assertTrue((episode.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals(Podcast39961.class.getName(), episode.getSupportParentActivityIntent().getComponent().getClassName());
        assertTrue(episode.onSupportNavigateUp());
    }

    @Test
    public void playStreamsOrDownloadsFirstPausesAndKeepsThePosition() throws Exception {
        ActivityController<Podcast39961_Episode> controller = open(1);
        episode.findViewById(R.id.play).performClick();
        device.run();
        assertTrue(device.player.isStreaming());
        assertEquals(1, device.player.currentTrackIndex);

        SeekBar seekBar = episode.findViewById(R.id.seekbar);
        // Calls the seek bar's listener as if the user dragged it to 20000 ms; the player is
        // expected to reach at least that position.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 20000, true);
        device.run();
        assertTrue(device.player.getPosition() >= 20000);
        episode.findViewById(R.id.pause).performClick();
        device.run();
        assertTrue(device.player.isPaused());
        // Pausing is expected to store the paused position in the cache as the progress of this
        // episode's URL.
        assertEquals(device.player.getPosition(), device.cache.getProgress(FeedServer.episode(2)));

        // With the cache gone away, play still resumes, and stop lets the cache go.
        ServiceConnection cache = Device.connection(episode, "cacheConnection");
        // The screen's own connection field is fetched and called directly, so the unbind check
        // below looks for that very object.
        cache.onServiceDisconnected(new ComponentName(episode, AudioCacheService.class));
        episode.findViewById(R.id.play).performClick();
        device.run();
        assertTrue(device.player.isPlaying());
        controller.pause().stop().destroy();
        assertTrue(shadowOf(episode.getApplication()).getUnboundServiceConnections().contains(cache));
        // The reopened screen is expected to show the 20-second position reached earlier, even
        // though the first screen was destroyed.
        open(1);
        assertEquals("0:20", text(R.id.time_current));

        // With DOWNLOAD as the default play mode and external storage mounted, Play is expected to
        // fetch the file first. The latest toast serves as the failure message if the file is not
        // downloaded.
        PreferenceManager.getDefaultSharedPreferences(episode).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open(2);
        episode.findViewById(R.id.play).performClick();
        device.run();
        assertTrue(ShadowToast.getTextOfLatestToast(), device.cache.isDownloaded(FeedServer.episode(3)));
        // Episode 2 played on at 0:20 while episode 3 came in; episode 3 keeps its own start.
        assertEquals(0, device.cache.getProgress(FeedServer.episode(3)));
    }

    @Test
    public void downloadCancelDeleteAndRewind() throws Exception {
        open(2);
        option(R.id.download);
        // The expected maximum is the byte count 24044 passed through scaleBytes, the same scaling
        // the screen is expected to apply to the download's size.
        assertEquals(TimeFormatter.scaleBytes(24044), ((ProgressBar) episode.findViewById(R.id.download_progress)).getMax());
        assertEquals(episode.getString(R.string.state_downloaded), text(R.id.status_text));
        assertTrue(device.cache.isDownloaded(FeedServer.episode(3)));

        option(R.id.delete);
        assertEquals(episode.getString(R.string.status_deleted), text(R.id.status_text));
        assertFalse(device.cache.isDownloaded(FeedServer.episode(3)));

        // A download that the host holds back is running when Cancel download is chosen.
        open(0);
        feed.hold = true;
        episode.onOptionsItemSelected(((Toolbar) episode.findViewById(R.id.toolbar)).getMenu().findItem(R.id.download));
        // The downloader is driven by hand rather than through run(), since drain would call
        // onHandleIntent here and block on the held answer. The loop then polls up to 500 times,
        // 10 ms apart, until the cache reports DOWNLOADING.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class,
                shadowOf(episode.getApplication()).getNextStartedService()).create();
        downloader.startCommand(0, 1);
        for (int i = 0; i < 500 && device.cache.getState(FeedServer.episode(1)) != CacheItem.State.DOWNLOADING; i++) {
            Device.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Cancel starts a second request, handed to the same running downloader as start id 2 so
        // it reaches the download in progress. The service is destroyed before release lets the
        // held answer through.
        episode.onOptionsItemSelected(((Toolbar) episode.findViewById(R.id.toolbar)).getMenu().findItem(R.id.cancel_download));
        downloader.get().onStartCommand(shadowOf(episode.getApplication()).getNextStartedService(), 0, 2);
        downloader.destroy();
        feed.release.countDown();
        device.run();
        assertEquals(CacheItem.State.CANCELLED, device.cache.getState(FeedServer.episode(1)));
        assertEquals(episode.getString(R.string.state_cancelled), text(R.id.status_text));

        open(1);
        episode.findViewById(R.id.play).performClick();
        device.run();
        // Seeking to 30000 ms first makes the rewind visible as the player and the time label both
        // return to zero.
        device.player.seekTo(30000);
        option(R.id.rewind);
        assertEquals(0, device.player.getPosition());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void sharesGoesToTheCurrentTrackAndFollowsThePlayer() {
        open(0);
        option(R.id.share);
        Intent share = shadowOf(episode).getNextStartedActivity();
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Listening to Episode 1: Tides (Ann Shore, Harbour Notes, "));
        assertTrue(text, text.endsWith(FeedServer.episode(1)));

        episode.findViewById(R.id.play).performClick();
        device.run();
        // NEXT goes straight to the player, not through the screen, so the title change shows the
        // screen following the player on its own.
        Intent next = new Intent("com.mivorio.dev603083.app835271.audio.action.NEXT", null, episode, AudioService.class);
        device.player.onStartCommand(next, 0, 1);
        device.run();
        assertEquals("Episode 2: Nets", text(R.id.title_text));

        // Going to the current track is expected to land on the player's track, shown as 2 of 3.
        option(R.id.goto_current_track);
        assertEquals("2 of 3", text(R.id.track_text));
    }
}
