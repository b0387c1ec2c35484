/*
 * Plays a playlist as a started service driven by action intents, keeping its state in one
 * machine: Stopped, Preparing, then Playing or Paused, back to Stopped. It binds AudioCacheService
 * on creation, uses it to choose a downloaded file over the network, and records position and
 * state per URL when cache updates are on. A PLAY naming a list it does not hold fires the
 * request's load PendingIntent and parks the intent until onPlaylistLoaded, through the static
 * running reference, delivers a list with that id. Every state change goes out as STATE_CHANGED,
 * and while playing a one-second ticker broadcasts the position.
 */
package com.mivorio.dev603083.app835271;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist's episodes with MediaPlayer, from the downloaded file when the audio cache has
 * the episode, else from its URL, and tells of its state, position and track in local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Shared by the actions, the extras and the broadcast names, so senders and receivers must use
     * the same prefix.
     */
    private static final String PREFIX = "com.mivorio.dev603083.app835271.";
    private static final String ACTION_START = PREFIX + "audio.action.START";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final int POSITION_INTERVAL_MILLIS = 1000;
    /**
     * The ticker and the playlist results all run on the main looper, the same thread as the
     * MediaPlayer callbacks here.
     */
    private static final Handler mainThread = new Handler(Looper.getMainLooper());
    /** The running player, which the playlist manager's results reach. */
    private static AudioService running;

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * Opaque to this class: taken from PLAY requests, kept otherwise, and echoed in every
     * STATE_CHANGED broadcast.
     */
    public int playerType;
    /**
     * -1 until a track is chosen; compared with the list's index to detect a track change.
     */
    public int currentTrackIndex = -1;
    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    /**
     * Set on every prepare: true only when the cache reports the URL as downloaded.
     */
    private boolean cachedPlayback;
    /**
     * Off by default, so nothing is written to the cache until setCacheUpdates(true).
     */
    private boolean cacheUpdates;
    /**
     * When false, a prepared track stops at Paused instead of starting.
     */
    private boolean autoPlay = true;
    /**
     * Milliseconds to seek to once the track is prepared; 0 plays from the start.
     */
    private int startPosition;
    /** A PLAY request waiting for the manager to load the list it names. */
    private Intent pendingPlay;
    private AudioCacheService cache;
    private LocalBroadcastManager broadcastManager;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Until the connection arrives the cache is null, so tracks started before it stream
            // from their URL.
            if (binder instanceof LocalBinder) {
                cache = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            // The ticker stops itself once playback leaves Playing; start() posts it again.
            if (state == PlaybackState.Playing) {
                broadcastPosition();
                mainThread.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so the static playlist results can reach this instance.
        running = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one with no action, falls through and does nothing.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action) && playlist != null && playlist.movePrevious()) {
            playCurrent(0);
        } else if (ACTION_NEXT.equals(action) && playlist != null && playlist.moveNext(Playlist.Advance.MANUAL)) {
            playCurrent(0);
        }
        // The service is not recreated after being killed unless a new intent arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // stop() still needs the player for its cache update and reset, so release comes after it.
        stop();
        if (player != null) {
            player.release();
            player = null;
        }
        unbindService(cacheConnection);
        // Cleared only if no newer instance has replaced it.
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    public static void onPlaylistLoaded(final Playlist loaded) {
        // Posted so the list is taken on the main thread; a result arriving while no player is
        // running is dropped.
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                if (running != null) {
                    running.takePlaylist(loaded);
                }
            }
        });
    }

    public static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    /** A list of the same identity gives its episodes, the current one kept; a waiting PLAY takes its list. */
    private void takePlaylist(Playlist loaded) {
        // A new object for the list already held swaps in its episodes and finds the current one
        // again by URL, so if the old episode 2 is now at 5 the index becomes 5.
        if (playlist != null && playlist.isSameList(loaded) && playlist != loaded) {
            AudioItem current = playlist.getCurrentItem();
            playlist.items = loaded.items;
            playlist.setCurrentIndex(current == null ? -1 : playlist.indexOf(current.url));
            currentTrackIndex = playlist.getCurrentIndex();
        } else if (pendingPlay != null && loaded.id != null
                && loaded.id.equals(pendingPlay.getStringExtra(PREFIX + "extra.PLAYLIST_ID"))) {
            Intent request = pendingPlay;
            pendingPlay = null;
            // The playlist now carries the requested id, so the replayed request goes straight to
            // playback instead of loading again.
            setPlaylist(loaded);
            play(request);
        }
    }

    private void play(Intent intent) {
        String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
        // A load starts only when the request names a list other than the one held; without a load
        // intent it falls through to the current list.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent load = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
            if (load != null) {
                // Parked before sending so a result arriving early still finds it; a cancelled
                // PendingIntent drops it again.
                pendingPlay = intent;
                try {
                    load.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingPlay = null;
                }
                return;
            }
        }
        // Nothing to play: the request is ignored, not reported.
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
        int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
        // No index in the request: the list's current index if valid, else 0; an empty selection
        // on a fresh list therefore starts at the first episode.
        if (index == -1) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        if (!playlist.isValidIndex(index)) {
            return;
        }
        int seekTo = intent.getIntExtra(PREFIX + "extra.SEEK_TO", -1);
        AudioItem item = playlist.getItem(index);
        // Resuming the same paused episode seeks and restarts without preparing it again.
        if (state == PlaybackState.Paused && index == currentTrackIndex && item.isSameAs(currentItem)) {
            if (seekTo >= 0) {
                player.seekTo(seekTo);
            }
            start();
            return;
        }
        playlist.setCurrentIndex(index);
        // -1, meaning no seek, becomes 0, the start of the track.
        playCurrent(Math.max(seekTo, 0));
    }

    /** Prepares the list's current episode and plays it from the given position. */
    private void playCurrent(int position) {
        // Must come before currentItem changes, so the STOPPED cache state is recorded for the
        // previous episode.
        stop();
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            return;
        }
        // Replaying the same index sends no TRACK_CHANGED or NOW_PLAYING_TEXT_CHANGED.
        boolean trackChanged = currentTrackIndex != playlist.getCurrentIndex();
        currentTrackIndex = playlist.getCurrentIndex();
        currentItem = item;
        startPosition = position;
        if (trackChanged) {
            Intent changed = broadcast("TRACK_CHANGED");
            changed.putExtra(PREFIX + "extra.TRACK_INDEX", currentTrackIndex);
            broadcastManager.sendBroadcast(changed);
            broadcastManager.sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED"));
        }
        // One player is created lazily and reused; reset() clears its previous source before each
        // new one.
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        }
        player.reset();
        try {
            // A downloaded file wins over both the asset and the URL.
            cachedPlayback = cache != null && cache.isDownloaded(item.url);
            if (cachedPlayback) {
                player.setDataSource(cache.getFilePath(item.url));
            } else if (item.isAsset()) {
                // Asset URLs are relative, under the list's folder when it has one.
                String path = playlist.folder == null ? item.url : playlist.folder + "/" + item.url;
                // MediaPlayer lets the caller close the descriptor once setDataSource returns, so
                // try-with-resources closes it here.
                try (AssetFileDescriptor asset = getAssets().openFd(path)) {
                    player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                }
            } else {
                player.setDataSource(item.url);
            }
            // Preparing is broadcast before prepareAsync; onPrepared later moves to Playing or
            // Paused.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A bad source broadcasts ERROR and stops instead of leaving the player in Preparing.
            fail(e.getMessage());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // A position of 0 needs no seek; a stored value from playCurrent or seekTo is applied
        // here.
        if (startPosition > 0) {
            mediaPlayer.seekTo(startPosition);
        }
        if (autoPlay) {
            start();
        } else {
            setState(PlaybackState.Paused);
        }
    }

    private void start() {
        player.start();
        setState(PlaybackState.Playing);
        // The cache is told whether the audio comes from its file or from the network.
        updateCache(cachedPlayback ? CacheItem.State.PLAYING : CacheItem.State.STREAMING);
        // Removing first keeps exactly one ticker pending however often start() runs.
        mainThread.removeCallbacks(positionTicker);
        mainThread.postDelayed(positionTicker, POSITION_INTERVAL_MILLIS);
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
            // The ticker stops with Playing, so the paused position is sent once here.
            broadcastPosition();
            updateCache(CacheItem.State.PAUSED);
        }
    }

    private void stop() {
        mainThread.removeCallbacks(positionTicker);
        // Already stopped: no cache write and no broadcast, though the ticker is still removed.
        if (state != PlaybackState.Stopped) {
            // Before reset and the state change, since getPosition reads the player only while
            // Playing or Paused.
            updateCache(CacheItem.State.STOPPED);
            player.reset();
            setState(PlaybackState.Stopped);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // AUTOMATIC lets the list apply its repeat and shuffle rules; when it cannot move,
        // playback stops.
        if (playlist != null && playlist.moveNext(Playlist.Advance.AUTOMATIC)) {
            playCurrent(0);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail("Playback error " + what + " (" + extra + ")");
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    private void fail(String message) {
        Intent error = broadcast("ERROR");
        error.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(error);
        // ERROR goes out first, then STATE_CHANGED with Stopped.
        stop();
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored so holders of the playlist can read the player's state from it.
            playlist.playerState = newState;
        }
        if (currentItem != null) {
            // Only the current item's flags change; an item left by a track change keeps its last
            // values.
            currentItem.playingNow = newState == PlaybackState.Playing;
            currentItem.pausedNow = newState == PlaybackState.Paused;
        }
        Intent changed = broadcast("STATE_CHANGED");
        changed.putExtra(PREFIX + "extra.STATE", newState.name());
        changed.putExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
        // Null before any track is chosen, so receivers must allow a missing item.
        changed.putExtra(PREFIX + "extra.CURRENT_ITEM", currentItem);
        broadcastManager.sendBroadcast(changed);
    }

    private void broadcastPosition() {
        if (currentItem != null) {
            Intent position = broadcast("POSITION_CHANGED");
            position.putExtra(PREFIX + "extra.FILE", currentItem.url);
            position.putExtra(PREFIX + "extra.SEEK_POSITION", getPosition());
            broadcastManager.sendBroadcast(position);
            if (cacheUpdates && cache != null) {
                // With cache updates on, every tick also stores the position for that URL.
                cache.setSize(currentItem.url, getPosition());
            }
        }
    }

    private void updateCache(CacheItem.State cacheState) {
        if (cacheUpdates && cache != null && currentItem != null) {
            // getPosition is -1 outside Playing and Paused, for example during Preparing, and is
            // clamped to 0.
            cache.setSizeAndState(currentItem.url, Math.max(getPosition(), 0), cacheState);
        }
    }

    private static Intent broadcast(String name) {
        Intent intent = new Intent(PREFIX + "broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist newPlaylist) {
        // A list of another identity stops playback and forgets the item; the same list in a new
        // object keeps playing.
        if (newPlaylist != playlist && !(playlist != null && playlist.isSameList(newPlaylist))) {
            stop();
            currentItem = null;
        }
        playlist = newPlaylist;
        // Adopts the list's index, -1 for no list.
        currentTrackIndex = newPlaylist == null ? -1 : newPlaylist.getCurrentIndex();
    }

    public void setCacheUpdates(boolean cacheUpdates) {
        this.cacheUpdates = cacheUpdates;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    /** Playing from the network rather than a downloaded file. */
    public boolean isStreaming() {
        return isPlaying() && !cachedPlayback;
    }

    public boolean isActive() {
        return state != PlaybackState.Stopped;
    }

    public boolean hasMedia() {
        return currentItem != null;
    }

    public boolean isCachedPlayback() {
        return cachedPlayback;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
    }

    /** In milliseconds, -1 when unknown. */
    public int getPosition() {
        // The player is queried only in Playing or Paused; -1 otherwise.
        return state == PlaybackState.Playing || state == PlaybackState.Paused ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        // 0 when nothing is prepared.
        return state == PlaybackState.Playing || state == PlaybackState.Paused ? player.getDuration() : 0;
    }

    /** The episode the player holds, or an empty one. */
    public AudioItem getCurrentItem() {
        return currentItem == null ? AudioItem.empty() : currentItem;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public void seekTo(int millis) {
        if (state == PlaybackState.Playing || state == PlaybackState.Paused) {
            player.seekTo(millis);
            broadcastPosition();
        } else {
            // Kept for onPrepared; playCurrent overwrites it, so it takes effect only for a track
            // already preparing.
            startPosition = millis;
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // With no list the mode is dropped.
            playlist.repeatMode = repeatMode;
        }
    }

    public String getNowPlayingText() {
        // A missing item or title shows the no_track string.
        return currentItem == null || currentItem.title == null ? getString(R.string.no_track) : currentItem.title;
    }
}
