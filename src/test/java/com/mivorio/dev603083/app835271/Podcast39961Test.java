/*
 * Drives the podcast list screen with a Device running the cache and player services, and a local
 * FeedServer answering the feed. start() builds the activity anew, and device.run() after each
 * action lets started services and main-looper work finish before the assertions. Rows are reached
 * by laying out the RecyclerView at a fixed size, and context-menu entries are found by their
 * visible title. Tests cover filling the list from the feed and again with the server down, the
 * refresh indicator, opening episodes, each menu action, and the player buttons, including a
 * player that outlives the screen and is bound again.
 */
package com.mivorio.dev603083.app835271;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The podcast's list screen with the stand-in host's feed, as a listener uses it. */
@RunWith(RobolectricTestRunner.class)
public class Podcast39961Test {
    private FeedServer feed;
    private Device device;
    private ActivityController<Podcast39961> controller;
    private Podcast39961 activity;

    @Before
    public void setUp() throws Exception {
        feed = new FeedServer();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The Device comes before start() so the screen's binds resolve to the services it
        // registered.
        device = new Device();
        start();
    }

    @After
    public void tearDown() {
        feed.stop();
    }

    /**
     * Builds the activity through resume, then run() lets its binds and feed load complete. Tests
     * call this again to reopen the screen against the same Device.
     */
    private void start() {
        controller = Robolectric.buildActivity(Podcast39961.class).setup();
        activity = controller.get();
        device.run();
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.recycler);
    }

    /**
     * A RecyclerView that was never attached has no laid-out children, so it is measured and laid
     * out at 480 by 800 pixels before a holder is requested. Otherwise
     * findViewHolderForAdapterPosition would return null.
     */
    private View row(int position) {
        RecyclerView list = list();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String status(int position) {
        return ((android.widget.TextView) row(position).findViewById(R.id.row_status)).getText().toString();
    }

    /** Long-presses a row and picks the menu entry with that title. */
    private void choose(int position, int title) {
        // createContextMenu fills the builder through the row's context-menu callbacks, the same
        // path a long press takes, so only entries the screen offers for that row are found.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(activity.getString(title))) {
                activity.onContextItemSelected(menu.getItem(i));
                device.run();
                return;
            }
        }
        // A title absent from the row's menu fails here, naming the title and the row, instead of
        // passing silently.
        throw new AssertionError("no " + activity.getString(title) + " in the menu of row " + position);
    }

    private MenuItem option(int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    @Test
    public void listFillsFromTheFeedAndComesBackWithoutTheNetwork() {
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("Episode 2: Nets", ((android.widget.TextView) row(1).findViewById(R.id.row_title)).getText().toString());

        // The server is stopped before the screen is rebuilt, so the three rows after restart must
        // come from data kept from the first load, not from the network.
        feed.stop();
        controller.pause().stop().destroy();
        start();
        assertEquals(3, list().getAdapter().getItemCount());
    }

    @Test
    public void refreshShowsProgressUntilTheFeedAnswers() {
        MenuItem refresh = option(R.id.refresh);
        // The refresh item's action view expands as soon as it is chosen and is expected to
        // collapse once run() delivers the outcome of the fetch. This holds whether the fetch
        // succeeds or, as below, fails.
        activity.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        device.run();
        assertFalse(refresh.isActionViewExpanded());

        feed.stop();
        refresh = option(R.id.refresh);
        activity.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        device.run();
        assertFalse(refresh.isActionViewExpanded());
        // A failed refresh is expected to keep the three episodes already loaded.
        assertEquals(3, list().getAdapter().getItemCount());
    }

    @Test
    public void tapOpensTheEpisode() {
        row(2).performClick();
        Intent episode = shadowOf(activity).getNextStartedActivity();
        assertEquals(Podcast39961_Episode.class.getName(), episode.getComponent().getClassName());
        // The tapped position travels as the zero-based TRACK_INDEX extra, so the third row gives
        // 2.
        assertEquals(2, episode.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void contextMenuStreamsDownloadsPlaysDeletesAndShares() {
        // Row positions and track indexes count from 0 while episode URLs count from 1, so row 1
        // streams episode2.wav.
        choose(1, R.string.audio_context_menu_stream);
        assertTrue(device.player.isPlaying());
        assertEquals(1, device.player.currentTrackIndex);
        assertEquals(FeedServer.episode(2), device.player.getCurrentItem().url);

        // Row 2 is downloaded first, so the Play that follows is expected to use the cached file
        // rather than stream.
        choose(2, R.string.audio_context_menu_download);
        assertEquals(activity.getString(R.string.state_downloaded), status(2));
        choose(2, R.string.audio_context_menu_play);
        assertEquals(2, device.player.currentTrackIndex);
        assertTrue(device.player.isCachedPlayback());

        // Stop comes before Delete; both the toast and the cache then confirm that episode 3's
        // file is gone.
        choose(2, R.string.audio_context_menu_stop);
        choose(2, R.string.audio_context_menu_delete);
        assertEquals(activity.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
        assertFalse(device.cache.isDownloaded(FeedServer.episode(3)));

        choose(0, R.string.audio_context_menu_share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Listening to Episode 1: Tides (Harbour Notes, Ann Shore, "));
        assertTrue(text, text.endsWith(FeedServer.episode(1)));
    }

    @Test
    public void optionsOpenPreferencesSetRepeatStopAndGoToTheCurrentTrack() {
        // Nothing has played yet, so this only shows a toast. The next started activity being the
        // preferences screen confirms that no episode screen was started here.
        activity.onOptionsItemSelected(option(R.id.goto_current_track));
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        activity.onOptionsItemSelected(option(R.id.preferences));
        assertEquals(PodcastPreferences.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Streaming row 1 gives the player a playlist. Each repeat option is then expected to set
        // that playlist's mode and to store the enum name under REPEAT_MODE in the named
        // preferences file, checked in the order all, single, off.
        choose(1, R.string.audio_context_menu_stream);
        int[] items = {R.id.repeat_mode_all, R.id.repeat_mode_single, R.id.repeat_mode_off};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.OFF};
        for (int i = 0; i < items.length; i++) {
            activity.onOptionsItemSelected(option(items[i]));
            assertEquals(modes[i], device.player.getPlaylist().repeatMode);
            assertEquals(modes[i].name(), activity.getSharedPreferences("com.mivorio.dev603083.app835271.SoundBoardActivity",
                    Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
        }

        // With row 1 streaming, going to the current track opens the episode screen at index 1.
        activity.onOptionsItemSelected(option(R.id.goto_current_track));
        Intent current = shadowOf(activity).getNextStartedActivity();
        assertEquals(Podcast39961_Episode.class.getName(), current.getComponent().getClassName());
        assertEquals(1, current.getIntExtra("TRACK_INDEX", -1));

        // run() lets whatever request the option sent reach the player before its state is
        // checked.
        activity.onOptionsItemSelected(option(R.id.stop));
        device.run();
        assertTrue(device.player.isStopped());
    }

    @Test
    public void playerButtonsReachThePlayer() throws Exception {
        choose(0, R.string.audio_context_menu_stream);
        // run() after each click lets the request reach the player. Next and prev move the index
        // from 0 to 1 and back.
        activity.findViewById(R.id.pause).performClick();
        device.run();
        assertTrue(device.player.isPaused());
        activity.findViewById(R.id.play).performClick();
        device.run();
        assertTrue(device.player.isPlaying());
        activity.findViewById(R.id.next).performClick();
        device.run();
        assertEquals(1, device.player.currentTrackIndex);
        activity.findViewById(R.id.prev).performClick();
        device.run();
        assertEquals(0, device.player.currentTrackIndex);

        // The list is saved at the first episode; the player moves on while no screen shows it.
        controller.pause().stop().destroy();
        // The player keeps running with no screen. NEXT sent straight to it moves to index 1, and
        // the rebuilt screen is expected to leave it there rather than return to the saved first
        // episode.
        device.run();
        device.player.onStartCommand(new Intent("com.mivorio.dev603083.app835271.audio.action.NEXT", null, activity, AudioService.class), 0, 1);
        device.run();
        start();
        assertEquals(1, device.player.currentTrackIndex);
        assertEquals(FeedServer.episode(2), device.player.getCurrentItem().url);

        // A player that went away is let go on stop and bound again on the next start.
        ServiceConnection player = Device.connection(activity, "audioConnection");
        // Tells the screen its player went away, as the system would. Stop is still expected to
        // unbind that connection, and start to bind the same object again.
        player.onServiceDisconnected(new ComponentName(activity, AudioService.class));
        controller.pause().stop();
        assertTrue(shadowOf(activity.getApplication()).getUnboundServiceConnections().contains(player));
        controller.start().resume();
        device.run();
        assertTrue(shadowOf(activity.getApplication()).getBoundServiceConnections().contains(player));
        activity.findViewById(R.id.stop).performClick();
        device.run();
        assertTrue(device.player.isStopped());
    }
}
