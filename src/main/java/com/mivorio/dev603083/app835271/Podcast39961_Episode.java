/*
 * Shows one podcast episode from the shared playlist and drives its playback, streaming and
 * downloading through two bound local services: an audio service that plays the playlist, and a
 * cache service that downloads episodes and keeps each file's state and saved position. onStart
 * loads the playlist, binds both services and registers three local broadcast receivers. onStop
 * saves the cache, unbinds the services and unregisters the receivers, so the service fields are
 * only set between those calls and each use checks them for null. The displayed episode is
 * identified by trackIndex, and its item URL is the key for every cache call and for matching
 * incoming broadcasts. Button taps and menu actions send intents or call the services, and the
 * broadcasts that come back update the buttons, seek bar, status text, download progress and menu
 * items.
 */
package com.mivorio.dev603083.app835271;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev603083.app835271.AudioService.PlaybackState;

import java.util.Date;

public class Podcast39961_Episode extends MivorioActivity
{
    /**
     * Shared by every instance; only isParentReachable uses it, passing this activity and the
     * string "material".
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    /**
     * Indicates whether file downloads are allowed.
     */
    private static boolean downloadsEnabled = true;


    /**
     * Index of this podcast within the parent activity class list; -1 until resolved.
     */
    int activityIndex = -1;

    /**
     * The index of the track to play.
     */
    private int trackIndex = -1;

    /**
     * Indicates whether the share menu option is included.
     */
    private boolean shareEnabled = true;


    /**
     * Indicates whether playback will stream or download by default. Loaded from the preferences.
     */
    private PlayMode playMode = PlayMode.STREAM;

    /**
     * Created with the no-argument constructor, so it is tied to the looper of the thread that
     * constructs the activity; the delayed status restore posted after a DELETED broadcast runs
     * there.
     */
    private final Handler handler = new Handler();

    /**
     * The current playlist. This may be null.
     */
    private Playlist playlist;

    /**
     * These view fields are looked up lazily with findViewById by whichever helper needs them
     * first. onStop clears statusTextView and seekBar, so both are fetched again after the next
     * start.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsLayout;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView statusTextView;
    private SeekBar seekBar;
    /**
     * Flipped by each blink tick; the tick shows the current time when it is true and hides it
     * when it is false.
     */
    private boolean blinkOn;
    /**
     * ARGB tint for the play and pause icons and the time, status, track and date texts. It keeps
     * this default when the toolbar theme attribute does not resolve.
     */
    private int widgetColor = 0xdfffffff;
    /**
     * Holds the last swatch color other than -1; only onToolbarSwatchReady writes it.
     */
    private int toolbarColor;

    /**
     * Taken from the inflated options menu in onCreateOptionsMenu and null until then, so
     * updateGotoMenuItem, updateMenuItems and onPrepareOptionsMenu skip them before the menu
     * exists.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Obtained in onCreate and used to register the three receivers in onStart and unregister them
     * in onStop.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Hidden by hideDownloadProgress, and shown only while a PROGRESS broadcast reports a scaled
     * byte count below the scaled total.
     */
    private ProgressBar downloadProgress;
    /**
     * Each receiver field is set only while that receiver is registered. onStart creates a
     * receiver only when its field is null, and onStop unregisters and clears it, so a second
     * start without a stop does not register twice.
     */
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloadReceiver;


    /**
     * One instance of each listener is reused; updatePlayPauseButtons swaps which of them handles
     * taps on the whole buttons layout.
     */
    private Podcast39961_Episode.PlayClickListener playClickListener = new Podcast39961_Episode.PlayClickListener();
    private Podcast39961_Episode.PauseClickListener pauseClickListener = new Podcast39961_Episode.PauseClickListener();

    /**
     * The application-specific audio service used to connect to and control streaming or playback.
     */
    private AudioService audioService;

    /**
     * Indicates whether the audio service is bound to this activity.
     */
    private boolean serviceBound;

    /**
     * Set when onStart or startAudioService asks to bind the audio service, before the connection
     * callback has arrived. It keeps onStart from binding a second time and lets onStop unbind a
     * bind that is still pending. Only onStop clears it.
     */
    private boolean serviceStartRequested;

    /**
     * Indicates whether the cache service has been started but not yet bound to this activity.
     */
    private boolean cacheBindStarted;

    /**
     * Passed to bindService from onStart and startAudioService, and released by unbindService in
     * onStop. Its callbacks set audioService and serviceBound and reconcile this activity's
     * playlist with the service's.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        /**
         * Called when the audio service is connected. If this activity has no playlist yet, it takes over the service's playlist
         * when that playlist belongs to this podcast. Otherwise the service is given this activity's playlist unless it is busy
         * with another one.
         */
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Cast the IBinder and get the audio service instance.
            audioService = (AudioService)((LocalBinder)service).serviceReference.get();
            // The binder holds the service through a reference whose get can return null; the
            // method then returns with serviceBound still false.
            if (audioService == null) return;

            // The audio service is now bound.
            serviceBound = true;

            // Runs before the playlist is reconciled. When the service already holds this track,
            // the seek bar shows the live position and the one-second polling starts.
            updateSeekBar();

            if (playlist != null)
            {
                // The current service playlist might be this activity's, or it might be simply the previous service playlist.
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist is simply replaced. The value 2 given to
                // playerType is the same value this activity puts in PLAYER_TYPE extras and checks
                // in STATE_CHANGED broadcasts.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                else if (playlist.isSameList(servicePlaylist))
                {
                    // From here on the activity and the service share one Playlist object, so
                    // getCurrentIndex reads the same object the service holds.
                    playlist = servicePlaylist;
                }
                else if (servicePlaylist.playerState != PlaybackState.Preparing && servicePlaylist.playerState != PlaybackState.Playing && servicePlaylist.playerState != PlaybackState.Paused)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // Rebuilds the options menu so the go-to-track and download items are evaluated
                // again now that the service is available.
                supportInvalidateOptionsMenu();

                // When the service has this exact track paused, blinking of the current time
                // stops.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.getPlaybackState() == PlaybackState.Paused)
                {
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null && item.isSameAs(audioService.getCurrentItem()))
                    {
                        stopBlink();
                    }
                }
            }
            else
            {
                // With no playlist yet, the service's list is taken over only if it is non-empty,
                // was set up by this player type and belongs to this class, either by exact class
                // name or by containing the stored suffix. The service's current track is then
                // displayed.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.playerType == 2)
                {
                    String thisClassName = Podcast39961_Episode.this.getClass().getName();
                    if (thisClassName.equals(servicePlaylist.className) || thisClassName.contains(servicePlaylist.classNameSuffix))
                    {
                        playlist = servicePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        /**
         * Called when the audio service is disconnected from this activity.
         */
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the fields change here; the bind stays registered until onStop unbinds it,
            // because serviceStartRequested is still set.
            serviceBound = false;
            audioService = null;
        }
    };


    /**
     * Listens for state, position, now-playing text, track and error broadcasts from the audio
     * service. The state and position branches filter on the displayed track, so broadcasts about
     * other episodes either reset these controls or are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev603083.app835271.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev603083.app835271.extra.STATE");
                // The default of 0 means a broadcast without a PLAYER_TYPE extra never matches
                // this player's type of 2.
                int playerType = intent.getIntExtra("com.mivorio.dev603083.app835271.extra.PLAYER_TYPE", 0);

                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev603083.app835271.extra.CURRENT_ITEM");
                // The state is applied only when it comes from this player type, the playlist's
                // current index is the displayed track, and the broadcast item is that same item.
                // Any other state change, including one for another track, goes to the else branch
                // and shows stopped-looking controls.
                if (playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem()))
                {
                    // The STATE extra must be the name of a PlaybackState constant, because
                    // valueOf throws for any other value, including null.
                    PlaybackState playbackState = PlaybackState.valueOf(state);
                    updatePlayPauseButtons(playbackState == PlaybackState.Playing);

                    if (playbackState == PlaybackState.Playing)
                    {
                        updateSeekBar();
                        startBlink();
                        // While playing, the status comes from the cache when the cache has a
                        // state for the file. For example, a file whose cache state is STREAMING
                        // shows STREAMING, and only NONE falls back to PLAYING.
                        String filename = getCurrentFileName();
                        CacheItem.State cacheState = resolveCacheState(filename, CacheItem.State.PLAYING);
                        setStatusText(cacheState);
                    }
                    else if (playbackState ==  PlaybackState.Paused)
                    {
                        stopBlink();
                        setStatusText(CacheItem.State.PAUSED);
                    }
                    else if (playbackState == PlaybackState.Stopped)
                    {
                        resetSeekBar();
                        startBlink();
                        String filename = getCurrentFileName();
                        CacheItem.State cacheState = resolveCacheState(filename, CacheItem.State.STOPPED);
                        setStatusText(cacheState);
                    }
                    else if (playbackState == PlaybackState.Preparing)
                    {
                        startBlink();

                        // Buffering is shown only for a cacheable item that is not downloaded yet,
                        // or when the cache service is not bound; a downloaded file shows no
                        // message here.
                        if (playlist != null)
                        {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isCacheable() && (cacheService == null || !cacheService.isDownloaded(item.url)))
                            {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }

                    // At this point the displayed track is the playlist's current one, so
                    // updateGotoMenuItem ends up hiding the go-to-current-track item.
                    if (PlaybackState.valueOf(state) == PlaybackState.Playing)
                    {
                        updateGotoMenuItem();
                    }
                }
                else
                {
                    // Reached for state changes from other player types or other tracks: the seek
                    // bar goes to 0, the play button shows and the current time blinks.
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    startBlink();
                }
            }
            else if ("com.mivorio.dev603083.app835271.broadcast.POSITION_CHANGED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev603083.app835271.extra.FILE");
                // Positions for other files are ignored. A matching position moves the seek bar
                // and is passed to cacheService.setSize, the same call the seek listener and
                // playEpisode use to record a position.
                if (isCurrentFile(filename))
                {
                    int position = intent.getIntExtra("com.mivorio.dev603083.app835271.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatPosition(position));
                    }
                    if (cacheService != null)
                    {
                        cacheService.setSize(filename, position);
                    }
                }
            }
            else if ("com.mivorio.dev603083.app835271.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // The now playing text is not shown here.
            }
            else if ("com.mivorio.dev603083.app835271.broadcast.TRACK_CHANGED".equals(action))
            {
                // The local trackIndex shadows the field. When the service moves to a different
                // index, the screen follows it; showTrack does nothing when the playlist has no
                // item at that index.
                int trackIndex = intent.getIntExtra("com.mivorio.dev603083.app835271.extra.TRACK_INDEX", -1);
                if (trackIndex != Podcast39961_Episode.this.trackIndex)
                {
                    showTrack(trackIndex);
                }
            }
            else if ("com.mivorio.dev603083.app835271.broadcast.ERROR".equals(action))
            {
                // The error label is shown only while the audio service is bound.
                if (audioService != null)
                {
                    setStatusText(CacheItem.State.ERROR);
                }
            }
        }
    }


    /**
     * Chooses the status label for a playback state. For example, with defaultState PLAYING, a
     * cache state of STREAMING is returned unchanged, while NONE, or an unbound cache service,
     * returns PLAYING.
     */
    private CacheItem.State resolveCacheState(String filename, CacheItem.State defaultState)
    {
        // The cache's own state for the file wins over the given default.
        CacheItem.State cacheState = cacheService != null ? cacheService.getState(filename) : CacheItem.State.NONE;
        return cacheState != CacheItem.State.NONE ? cacheState : defaultState;
    }


    /**
     * Receives FileDownloader broadcasts. Each branch acts only when the FROM_URI extra equals the
     * displayed item's URL, and an empty URL never matches.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev603083.app835271.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev603083.app835271.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFileName()))
                {
                    long bytesTransferred = intent.getLongExtra("com.mivorio.dev603083.app835271.extra.PROGRESS_BYTES", 0);
                    long fileSize = intent.getLongExtra("com.mivorio.dev603083.app835271.extra.TOTAL_BYTES", 0);
                    // With a known total, both byte counts are converted to ints through
                    // TimeFormatter.scaleBytes for the bar's max and progress. The bar hides once
                    // the scaled progress reaches the scaled total. With a total of 0, only the
                    // transferred byte count is shown as text.
                    if (fileSize > 0)
                    {
                        setStatusMessage(TimeFormatter.formatDownloadProgress(context, bytesTransferred, fileSize, context.getString(R.string.downloading_x_of_y_bytesize)));
                        int progressInt = TimeFormatter.scaleBytes(bytesTransferred);
                        int maxInt = TimeFormatter.scaleBytes(fileSize);
                        // The ProgressBar is looked up on first use and kept in the field.
                        if (downloadProgress == null) downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        if (downloadProgress != null)
                        {
                            downloadProgress.setMax(maxInt);
                            downloadProgress.setProgress(progressInt);
                            downloadProgress.setVisibility(progressInt < maxInt ? View.VISIBLE : View.GONE);
                        }
                    }
                    else
                    {
                        setStatusMessage(TimeFormatter.formatDownloadProgress(context, bytesTransferred, context.getString(R.string.downloading_x_bytesize)));
                    }
                    // Download progress can change which menu items apply, so their visibility is
                    // checked again on each progress event.
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev603083.app835271.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev603083.app835271.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFileName()))
                {
                    setStatusText(CacheItem.State.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev603083.app835271.FileDownloader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev603083.app835271.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFileName()))
                {
                    String message = intent.getStringExtra("com.mivorio.dev603083.app835271.extra.ERROR_MESSAGE");
                    // A non-empty message from the broadcast is shown inside the error_message
                    // string; otherwise the generic ERROR label is used.
                    if (message != null && message.length() > 0)
                    {
                        setStatusMessage(context.getString(R.string.error_message, message));
                    }
                    else
                    {
                        setStatusText(CacheItem.State.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }


    /**
     * STOPPED and READY clear the status line; every other state shows the text from its getLabel.
     * The view is fetched lazily, and nothing happens if the layout has none.
     */
    private void setStatusText(CacheItem.State state)
    {
        if (statusTextView == null) statusTextView = (TextView)findViewById(R.id.status_text);
        if (statusTextView != null)
        {
            if (state != CacheItem.State.STOPPED && state != CacheItem.State.READY)
            {
                statusTextView.setText(state.getLabel(this));
            }
            else
            {
                statusTextView.setText("");
            }
        }
    }


    /**
     * The application-specific cache service used to download an episode or stream it while also saving it to the local cache.
     */
    private AudioCacheService cacheService;

    /**
     * Registered in onStart for the cache service's broadcasts, and cleared in onStop like the
     * other receivers.
     */
    private AudioCacheServiceReceiver cacheReceiver;


    /**
     * Indicates whether the cache service is bound to this activity.
     */
    private boolean cacheBound;

    /**
     * Bound in onStart right after a startService call, so the cache service keeps running apart
     * from the bind. When connected, it selects the cache files and refreshes the displayed
     * episode's status, position and menu items.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        /**
         * Called when the cache service is connected.
         */
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Cast the IBinder and get the cache service instance.
            cacheService = (AudioCacheService)((LocalBinder)service).serviceReference.get();

            // cacheBound is set even when the reference yields null; cacheService then stays null,
            // and every user checks it.
            cacheBound = true;

            if (cacheService != null)
            {
                // Select the shared cache and preload this podcast's cache.
                cacheService.switchFile("audio_cache.dat");
                // onStart runs the same switchFile and preload pair when the service is already
                // bound, so returning to the activity selects these files again.
                cacheService.preload("Podcast39961_cache.dat");

                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);

                    if (item != null)
                    {
                        refreshStatus(item.url);

                        // The cached position is applied only when the audio service is not on
                        // this track; otherwise updateSeekBar shows the live position instead.
                        boolean isPlaylistCurrent = (playlist != null && audioService != null) ? playlist.isSameList(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex : false;
                        if (!isPlaylistCurrent)
                        {
                            updateProgressFromCache(item.url);
                        }
                    }

                    updateMenuItems();
                }
            }
        }

        /**
         * Called when the cache service is disconnected from this activity.
         */
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // As with the audio connection, the bind stays registered until onStop unbinds it.
            cacheBound = false;
            cacheService = null;
        }
    };


    /**
     * Receives the cache service's broadcasts. Every branch except LOADED acts only on the
     * displayed item's URL. ERROR and STATUS_CHANGE carry the file in the FILE extra; the others
     * carry it in FROM_URI.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev603083.app835271.AudioCache.broadcast.LOADED".equals(action))
            {
                String cacheFilename = intent.getStringExtra("com.mivorio.dev603083.app835271.extra.FILENAME");
                // LOADED matters only for the shared cache file and this podcast's cache file, the
                // two selected when the service connects; a reload can change which menu items
                // apply.
                if (cacheFilename != null && (cacheFilename.equals("audio_cache.dat") || cacheFilename.equals("Podcast39961_cache.dat")))
                {
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev603083.app835271.AudioCache.broadcast.DOWNLOADING".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev603083.app835271.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFileName()))
                {
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev603083.app835271.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev603083.app835271.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String uri = intent.getStringExtra("com.mivorio.dev603083.app835271.extra.FROM_URI");
                // DOWNLOADED and ALREADY_IN_CACHE are handled alike: the progress bar goes away,
                // the menus refresh, and the status reads DOWNLOADED.
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentFileName()))
                {
                    hideDownloadProgress();
                    updateMenuItems();

                    setStatusText(CacheItem.State.DOWNLOADED);
                    if (cacheService != null && playlist != null)
                    {
                        // The current playback position is saved together with the DOWNLOADED
                        // state. When the audio service is not on this episode, -1 marks "no
                        // position", and only the state is changed.
                        int playPosition = isCurrentTrackActive() ? audioService.getPosition() : -1;
                        if (playPosition != -1)
                        {
                            cacheService.setSizeAndState(uri, playPosition, CacheItem.State.DOWNLOADED);
                        }
                        else
                        {
                            cacheService.setState(uri, CacheItem.State.DOWNLOADED);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev603083.app835271.AudioCache.broadcast.DELETED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev603083.app835271.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFileName()))
                {
                    // The deleted message stays for 4500 ms before the runnable below replaces it
                    // with the current status.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null)
                    {
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // The runnable reads the service fields when it runs, after the
                                // delay, and checks each for null. A playing or paused service
                                // decides the label; otherwise the file's cache state is shown.
                                if (audioService != null)
                                {
                                    if (audioService.isPlaying())
                                    {
                                        setStatusText(CacheItem.State.PLAYING);
                                    }
                                    else if (audioService.isPaused())
                                    {
                                        setStatusText(CacheItem.State.PAUSED);
                                    }
                                    else
                                    {
                                        if (cacheService != null)
                                        {
                                            setStatusText(cacheService.getState(getCurrentFileName()));
                                        }
                                    }
                                }
                                else
                                {
                                    if (cacheService != null)
                                    {
                                        setStatusText(cacheService.getState(getCurrentFileName()));
                                    }
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    // The toast appears at once, separately from the delayed status update.
                    Toast.makeText(Podcast39961_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.mivorio.dev603083.app835271.AudioCache.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev603083.app835271.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFileName()))
                {
                    setStatusText(CacheItem.State.CANCELLED);
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev603083.app835271.AudioCache.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.mivorio.dev603083.app835271.extra.FILE");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFileName()))
                {
                    String message = intent.getStringExtra("com.mivorio.dev603083.app835271.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0)
                    {
                        setStatusMessage(context.getString(R.string.error_message, message));
                    }
                    else
                    {
                        setStatusText(CacheItem.State.ERROR);
                    }
                    updateMenuItems();
                }
            }
            else if ("com.mivorio.dev603083.app835271.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                String file = intent.getStringExtra("com.mivorio.dev603083.app835271.extra.FILE");
                if (file != null && file.length() > 0 && file.equals(getCurrentFileName()))
                {
                    // A missing STATUS extra is ignored, but any value that does not name a
                    // CacheItem.State constant makes valueOf throw.
                    String status = intent.getStringExtra("com.mivorio.dev603083.app835271.extra.STATUS");
                    if (status != null)
                    {
                        CacheItem.State state = CacheItem.State.valueOf(status);
                        setStatusText(state);
                        updateMenuItems();
                    }
                }
            }
        }
    }


    /**
     * Play taps use the play mode read from the preferences in onStart.
     */
    final class PlayClickListener implements View.OnClickListener
    {

        /**
         * Called when the play button is tapped. Starts playback of the episode in the preferred play mode.
         * @param view the view that was clicked on.
         */
        @Override
        public void onClick(View view)
        {
            playEpisode(playMode);
            getActivityTitleForAnalytics();
        }
    }


    /**
     * Pause taps go through pausePlayback, which acts only when the displayed track is the
     * service's current track.
     */
    final class PauseClickListener implements View.OnClickListener
    {

        /**
         * Called when the pause button is tapped. Pauses playback of the episode.
         * @param view the view that was clicked on.
         */
        @Override
        public void onClick(View view)
        {
            pausePlayback();
        }
    }

    /**
     * Adds an item only when its id is not already present, so an existing item with that id keeps
     * its label.
     */
    private static void addMenuItem(ContextMenu menu, int id, int caption)
    {
        MenuItem menuItem = menu.findItem(id);
        if (menuItem == null)
        {
            menu.add(Menu.NONE, id, Menu.NONE, caption);
        }
    }

    /**
     * Builds the long-press menu for the play button, pause button and buttons layout registered
     * in onCreate. The choice depends on the displayed file's cache state and on whether the audio
     * service holds this track. onContextItemSelected handles the ids 11 to 19. Without a cache
     * service or playlist, only the header is set.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) return;
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (cacheService != null && playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);
            // A cacheable file that is not downloaded gets the download, cancel and stream
            // actions; a downloaded or non-cacheable item goes to the branches below, which offer
            // plain play.
            if (item != null && item.isCacheable() && !cacheService.isDownloaded(getCurrentFileName()))
            {
                // The download actions need the global switch and a file state other than QUEUED,
                // DOWNLOADING, DOWNLOADED or PLAYING.
                if (downloadsEnabled && isDownloadable(getCurrentFileName()))
                {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFileName()))
                {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                CacheItem.State state = getCacheState(getCurrentFileName());
                // Stream is offered only when the file is not streaming, downloading, downloaded,
                // playing or paused; for example, a file in state NONE or CANCELLED gets it.
                if (state != CacheItem.State.STREAMING && state != CacheItem.State.DOWNLOADING && state != CacheItem.State.DOWNLOADED && state != CacheItem.State.PLAYING && state != CacheItem.State.PAUSED)
                {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                if (isCurrentTrackActive() && audioService.isPlaying())
                {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
                {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            else if (audioService == null)
            {
                // audioService is null in this branch, so isCurrentTrackActive returns false and
                // the condition holds without calling isPlaying; play is always added here.
                if (!isCurrentTrackActive() || !audioService.isPlaying())
                {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            }
            else
            {
                if (!isCurrentTrackActive() || !audioService.isPlaying())
                {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
                if (isCurrentTrackActive() && audioService.isPlaying())
                {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
                {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }

            // Rewind appears only when the seek bar is past 0, whether that position came from
            // playback or from the cache.
            if (seekBar != null)
            {
                if (seekBar.getProgress() > 0)
                {
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }
            }

            // Delete option is always available after a download
            if (cacheService.isDownloaded(getCurrentFileName()))
            {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Handles the ids added in onCreateContextMenu and passes unknown ids to the superclass.
     * Download, cancel, delete, rewind and stop repeat the matching options menu actions.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            default:
                return super.onContextItemSelected(item);
            case 11: // download and play
            {
                // Download-and-play builds a PendingIntent for this playlist and track, using a
                // new request code so it is distinct from earlier pending intents. It is handed to
                // the cache service with the autoplay flag. Without a bound service, the same
                // request goes out as a DOWNLOAD intent with the AUTOPLAY extras.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        int requestCode = RequestCodeGenerator.next();
                        PendingIntent pendingIntent = Podcast39961.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
                        if (cacheService != null)
                        {
                            cacheService.startDownload(getCurrentFileName(), false, true, pendingIntent);
                        }
                        else
                        {
                            Intent intent = new Intent("com.mivorio.dev603083.app835271.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev603083.app835271.extra.FROM_URI", getCurrentFileName());
                            intent.putExtra("com.mivorio.dev603083.app835271.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev603083.app835271.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            }

            case 12: // download
            {
                // Without a bound cache service, the download is requested by starting the service
                // with a DOWNLOAD intent and AUTOPLAY set to false.
                if (cacheService != null)
                {
                    cacheService.download(getCurrentFileName(), false);
                }
                else
                {
                    Intent intent = new Intent("com.mivorio.dev603083.app835271.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev603083.app835271.extra.FROM_URI", getCurrentFileName());
                    intent.putExtra("com.mivorio.dev603083.app835271.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }
            case 15: // play
            {
                // Play uses the preferred mode, while stream forces PlayMode.STREAM, so
                // playEpisode takes its streaming branch instead of starting a download.
                playEpisode(playMode);

                getActivityTitleForAnalytics();
                return true;
            }

            case 14: // stream
            {
                playEpisode(PlayMode.STREAM);

                getActivityTitleForAnalytics();
                return true;
            }

            case 16: // pause
            {
                // Pause acts only when the displayed track is current in the service, while stop
                // and rewind act on any track of this playlist.
                if (isCurrentTrackActive())
                {
                    pausePlayback();
                }
                return true;
            }

            case 17: // stop
            {
                if (isPlaylistActive())
                {
                    // Stop is sent to the audio service as an intent, not called on the bound
                    // instance.
                    Intent intent = new Intent("com.mivorio.dev603083.app835271.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }

            case 18: // rewind
            {
                if (isPlaylistActive())
                {
                    // Rewind resets the service position and the cache position of the playlist's
                    // current item, which can differ from the displayed track. The seek bar is
                    // zeroed only when the displayed track is the active one.
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null)
                    {
                        AudioItem playingItem = playlist.getCurrentItem();
                        if (playingItem != null)
                        {
                            cacheService.setSize(playingItem.url, 0);
                        }
                    }
                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null && isCurrentTrackActive())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }

            case 13: // cancel download
            {
                if (cacheService != null)
                {
                    cacheService.cancelDownload(getCurrentFileName());
                }
                return true;
            }

            case 19: // delete
            {
                if (cacheService != null)
                {
                    cacheService.deleteCachedFile(getCurrentFileName());
                }
                else
                {
                    Intent intent = new Intent("com.mivorio.dev603083.app835271.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev603083.app835271.extra.FROM_URI", getCurrentFileName());
                    startService(intent);
                }

                return true;
            }
        }
    }

    /**
     * True when the bound service holds the same list as this activity, whatever track it is on;
     * false whenever the service or the playlist is missing.
     */
    private boolean isPlaylistActive()
    {
        return audioService != null && playlist != null ? playlist.isSameList(audioService.getPlaylist()) : false;
    }

    /**
     * Adds the condition that the service's current index equals the displayed trackIndex. For
     * example, an active playlist with the service on index 3 and the screen on 5 gives false.
     */
    private boolean isCurrentTrackActive()
    {
        boolean isPlaylistActive = audioService != null && playlist != null ? playlist.isSameList(audioService.getPlaylist()) : false;
        return isPlaylistActive && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * Looks the seek bar up lazily and keeps it; updateSeekBar instead looks it up on every call.
     */
    private SeekBar getSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Compares the playlist's own current index, not the service's, with the displayed track.
     */
    private boolean isCurrentTrack()
    {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }


    // Shows the go-to-current-track item only while another track of this playlist is the service's current one.
    private void updateGotoMenuItem()
    {
        // Visibility changes and the options menu is invalidated only when the computed value
        // differs, so repeated Playing broadcasts do not rebuild the menu.
        if (gotoTrackItem != null)
        {
            boolean currentlyVisible = gotoTrackItem.isVisible();
            boolean shouldBeVisible = audioService != null && trackIndex != -1 && isPlaylistActive() && !isCurrentTrack();
            if (currentlyVisible != shouldBeVisible)
            {
                gotoTrackItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Does nothing until the cache service is bound; after that it shows the cache's state label
     * for the file.
     */
    private void refreshStatus(String filename)
    {
        if (cacheService != null)
        {
            CacheItem.State currentState = cacheService.getState(filename);

            setStatusText(currentState);
        }
    }


    /**
     * A null or empty name never matches, so a broadcast without a file cannot match the "" that
     * getCurrentFileName returns when no item is displayed.
     */
    private boolean isCurrentFile(String filename)
    {
        String episodeFile = getCurrentFileName();
        return filename != null && filename.length() > 0 && filename.equals(episodeFile);
    }

    /**
     * Without a bound cache service, this and the other state checks return false; here QUEUED and
     * DOWNLOADING both count.
     */
    private boolean isQueuedOrDownloading(String filename)
    {
        boolean queuedOrDownloading = false;
        if (cacheService != null)
        {
            CacheItem.State state = cacheService.getState(filename);
            queuedOrDownloading = (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING);
        }
        return queuedOrDownloading;
    }

    /**
     * Downloadable means any state other than QUEUED, DOWNLOADING, DOWNLOADED or PLAYING, for
     * example NONE, PAUSED or ERROR.
     */
    private boolean isDownloadable(String filename)
    {
        boolean downloadable = false;
        if (cacheService != null)
        {
            CacheItem.State state = cacheService.getState(filename);
            downloadable = state != CacheItem.State.QUEUED && state != CacheItem.State.DOWNLOADING && state != CacheItem.State.DOWNLOADED && state != CacheItem.State.PLAYING;
        }
        return downloadable;

    }

    /**
     * Only DOWNLOADING counts here; a QUEUED file returns false.
     */
    private boolean isDownloading(String filename)
    {
        boolean downloading = false;
        if (cacheService != null)
        {
            CacheItem.State state = cacheService.getState(filename);
            downloading = state == CacheItem.State.DOWNLOADING;
        }
        return downloading;

    }

    /**
     * Returns the displayed item's URL, the key for cache calls and broadcast matching. It returns
     * "" when there is no playlist or no item at trackIndex, including before any track is shown.
     */
    private String getCurrentFileName()
    {
        if (playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                return item.url;
            }
        }
        return "";
    }


    /**
     * Looks the bar up once and hides it; called when a download ends, is cancelled or fails, and
     * when the shown track is not downloading.
     */
    private void hideDownloadProgress()
    {
        if (downloadProgress == null) downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        if (downloadProgress != null) downloadProgress.setVisibility(View.GONE);
    }


    /**
     * Sets free text instead of a state label; used for buffering, progress, error and deleted
     * messages.
     */
    private void setStatusMessage(String caption)
    {
        if (statusTextView == null) statusTextView = (TextView)findViewById(R.id.status_text);
        if (statusTextView != null) statusTextView.setText(caption);
    }


    /**
     * Updates the player button according to the given playing state.
     *
     * @param playing indicates whether the player is currently streaming or playing.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // Each view is looked up once and kept; a view missing from the layout is skipped.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);

        if (buttonsLayout == null) buttonsLayout = findViewById(R.id.buttons);
        if (buttonsLayout != null)
        {
            // Taps on the whole buttons layout pause while playing and play otherwise. The two
            // buttons keep the fixed listeners set in onCreate, and their visibility decides which
            // one can be tapped.
            buttonsLayout.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (playButton != null)
        {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Plays the current track, or for a cacheable track not yet downloaded, streams it or starts its download
     * according to the given mode.
     */
    private void playEpisode(PlayMode playMode)
    {
        // An item that is already playing or paused is resumed through a PLAY intent at the seek
        // bar position. A cacheable remote item plays if downloaded, streams in STREAM mode, or
        // otherwise starts a download. A local or non-cacheable item that is not playing or paused
        // gets no action here, and neither does a missing playlist or an invalid index.
        if (playlist != null)
        {
            if (playlist.isValidIndex(trackIndex))
            {
                // When bound, the service gets this playlist before any intent is sent, is marked
                // with this player type, and has auto play enabled; when unbound, the intent alone
                // carries the track index and player type.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                }
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null)
                {
                    if (item.isPlayingNow() || item.isPausedNow())
                    {
                        Intent intent = new Intent("com.mivorio.dev603083.app835271.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev603083.app835271.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev603083.app835271.extra.PLAYER_TYPE", 2);
                        // The seek bar position is the start point and is also recorded in the
                        // cache; for example, a bar at 90000 sends SEEK_TO 90000 and records 90000
                        // for the file.
                        int startPosition = getSeekProgress();
                        intent.putExtra("com.mivorio.dev603083.app835271.extra.SEEK_TO", startPosition);
                        if (cacheService != null)
                        {
                            cacheService.setSize(item.url, startPosition);
                        }
                        // The status reads PLAYING before the service has acted on the intent.
                        setStatusText(CacheItem.State.PLAYING);
                        startAudioService(intent);
                    }

                    else
                    {
                        if (!item.isLocalFile() && item.isCacheable())
                        {
                            if (cacheService != null)
                            {
                                if (cacheService.isDownloaded(item.url))
                                {
                                    Intent intent = new Intent("com.mivorio.dev603083.app835271.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                    intent.putExtra("com.mivorio.dev603083.app835271.extra.TRACK_INDEX", trackIndex);
                                    intent.putExtra("com.mivorio.dev603083.app835271.extra.PLAYER_TYPE", 2);
                                    int startPosition = getSeekProgress();
                                    intent.putExtra("com.mivorio.dev603083.app835271.extra.SEEK_TO", startPosition);
                                    cacheService.setSize(item.url, startPosition);
                                    // For a downloaded file, the status reads STREAMING only when
                                    // the service is already streaming this same file; otherwise
                                    // it reads PLAYING.
                                    CacheItem.State state = audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isStreaming() ? CacheItem.State.STREAMING : CacheItem.State.PLAYING;
                                    setStatusText(state);
                                    startAudioService(intent);
                                }
                                else if (playMode == PlayMode.STREAM)
                                {
                                    Intent intent = new Intent("com.mivorio.dev603083.app835271.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                    intent.putExtra("com.mivorio.dev603083.app835271.extra.TRACK_INDEX", trackIndex);
                                    intent.putExtra("com.mivorio.dev603083.app835271.extra.PLAYER_TYPE", 2);
                                    int startPosition = getSeekProgress();
                                    intent.putExtra("com.mivorio.dev603083.app835271.extra.SEEK_TO", startPosition);
                                    cacheService.setSize(item.url, startPosition);
                                    // In stream mode, the status reads PLAYING when the service is
                                    // already playing this file from the cache; otherwise it reads
                                    // STREAMING.
                                    CacheItem.State state = audioService != null && isCurrentFile(audioService.getCurrentItem().url) && audioService.isCachedPlayback() ? CacheItem.State.PLAYING : CacheItem.State.STREAMING;
                                    setStatusText(state);
                                    startAudioService(intent);
                                }

                                else if (isDownloadable(item.url))
                                {
                                    // In download mode for a file that is not downloaded, the seek
                                    // position is recorded first and the download started with
                                    // true, where the menu download actions pass false. A start
                                    // that fails, or missing external storage, only shows a toast.
                                    if (item.url != null && item.url.length() > 0)
                                    {
                                        if (NetworkUtils.isExternalStorageAvailable())
                                        {
                                            cacheService.setSize(item.url, getSeekProgress());
                                            boolean started = cacheService.download(item.url, true);
                                            if (!started)
                                            {
                                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                        else
                                        {
                                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                            else
                            {
                                // A cacheable remote item can be neither played nor downloaded
                                // from here until the cache service is bound.
                                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * startService keeps the audio service running beyond any bind. While unbound, the same intent
     * is also used to bind, and onServiceConnected updates the seek bar, so the update here runs
     * only when already bound.
     */
    private void startAudioService(Intent intent)
    {
        startService(intent);
        if (!serviceBound)
        {
            serviceStartRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        updateSeekBar();
    }

    /**
     * Returns 0 when the layout has no seek bar, so SEEK_TO is then 0.
     */
    private int getSeekProgress()
    {
        if (getSeekBar() != null)
        {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * Pauses the current playback if this activity's track is the one the audio service is playing.
     * If not, it does nothing.
     */
    private void pausePlayback()
    {
        // Repeats the checks of isPlaylistActive and isCurrentTrackActive inline.
        boolean isPlaylistActive = audioService != null && playlist != null ? playlist.isSameList(audioService.getPlaylist()) : false;
        boolean isCurrentTrack = isPlaylistActive && audioService.currentTrackIndex == trackIndex;
        if (audioService != null && playlist != null && isPlaylistActive)
        {
            if (isCurrentTrack)
            {
                // The cache state is set to PAUSED right away, before the service acts on the
                // PAUSE intent.
                if (cacheService != null)
                {
                    cacheService.setState(getCurrentFileName(), CacheItem.State.PAUSED);
                }

                // Changing the button back to "Play" will automatically be done later, when the pause is effective.
                Intent intent = new Intent("com.mivorio.dev603083.app835271.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int rgb, int textColor)
    {
        // An rgb of -1 means no swatch color: the backgrounds keep their current color, but the
        // text color is still applied.
        if (rgb != -1)
        {
            toolbarColor = rgb;
            LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsLayout != null)
            {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
            LinearLayout headerLayout = (LinearLayout)findViewById(R.id.episode_header);
            if (headerLayout != null)
            {
                headerLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }

    private void applyThemeColor(int textColor)
    {
        // A textColor of -1 takes the widget color from the toolbar_theme attribute, resolved to a
        // theme value. If the attribute resolves to 0, widgetColor keeps its previous value, which
        // starts as 0xdfffffff.
        if (textColor == -1)
        {
            int resource = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (resource != 0)
            {
                String toolbarTheme = ThemeUtils.resolveThemeValue(this, resource);
                widgetColor = ThemeUtils.getColor(toolbarTheme);
            }
        }
        else
        {
            widgetColor = textColor;
        }

        // The same tint goes to the play and pause icons and the time, status, track and date
        // texts; views missing from the layout are skipped.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(widgetColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(widgetColor, PorterDuff.Mode.SRC_IN);
        }
        TextView view = (TextView)findViewById(R.id.time_current);
        if (view != null)
        {
            view.setTextColor(widgetColor);
        }
        TextView statusView = (TextView)findViewById(R.id.status_text);
        if (statusView != null)
        {
            statusView.setTextColor(widgetColor);
        }
        view = (TextView)findViewById(R.id.time_total);
        if (view != null)
        {
            view.setTextColor(widgetColor);
        }
        view = (TextView)findViewById(R.id.track_text);
        if (view != null)
        {
            view.setTextColor(widgetColor);
        }
        view = (TextView)findViewById(R.id.date_text);
        if (view != null)
        {
            view.setTextColor(widgetColor);
        }
    }

    /**
     * Makes the given index the displayed track and fills the title, position, date, description
     * and artist views. It then updates the status, download progress, seek bar, duration, menus
     * and controls. An index with no item leaves everything unchanged, including trackIndex.
     */
    private void showTrack(int trackIndex)
    {
        if (playlist != null)
        {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                this.trackIndex = trackIndex;
                String title = item.title;
                String description = item.description;
                String pubDate = "";
                // A date that parses is shown relative to now, abbreviated, with minutes as the
                // smallest unit. A date that does not parse is shown as its raw text, and an empty
                // one hides the date view.
                if (item.pubDate != null && item.pubDate.length() > 0)
                {
                    Date d = DateParser.parse(item.pubDate);
                    Date now = new Date();
                    if (d != null)
                    {
                        pubDate = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                    else
                    {
                        pubDate = item.pubDate;
                    }
                }

                TextView textView = (TextView)findViewById(R.id.title_text);
                if (textView != null) textView.setText(title);

                textView = (TextView)findViewById(R.id.track_text);
                if (this.trackIndex != -1 && playlist != null)
                {
                    String trackText = "";
                    // The shown number is one-based: trackIndex 0 in a playlist of 12 fills the
                    // x_of_y string with 1 and 12.
                    trackText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
                    if (textView != null) {
                        textView.setText(trackText);
                        textView.setVisibility(View.VISIBLE);
                        }
                }
                else
                {
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                textView = (TextView)findViewById(R.id.date_text);
                if (pubDate != null && pubDate.length() > 0)
                {
                    if (textView != null)
                    {
                        textView.setText(pubDate);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                textView = (TextView)findViewById(R.id.description_text);
                // A null description shows the no_description string.
                if (textView != null) textView.setText(description != null ? description : getString(R.string.no_description));

                TextView headingView = (TextView)findViewById(R.id.artist_heading);
                View view = findViewById(R.id.artist_line);
                textView = (TextView)findViewById(R.id.artist_text);
                // The artist line is fixed for this podcast and is currently empty.
                String artist = "";
                if (artist.length() > 0)
                {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(artist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (view != null) view.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                // The status comes from the cache first; refreshPlaybackUi at the end replaces it
                // with the audio service state when the service is bound.
                refreshStatus(item.url);

                // The progress bar is kept only while the cache reports DOWNLOADING; the next
                // PROGRESS broadcast shows it again.
                boolean isDownloading = getCacheState(item.url) == CacheItem.State.DOWNLOADING;
                if (!isDownloading)
                {
                    hideDownloadProgress();
                }

                // The cache's saved position is shown first; if the service is playing,
                // updateSeekBar, called through refreshPlaybackUi, replaces it with the live
                // position.
                updateProgressFromCache(item.url);

                // A positive duration sets the total time text and the seek bar max in
                // milliseconds; for example, 1800 seconds gives a max of 1,800,000. A zero
                // duration leaves the previous values.
                if (item.durationSeconds > 0)
                {
                    String durationString = TimeFormatter.formatDuration(item.durationSeconds);
                    setTotalTime(durationString);
                    if (getSeekBar() != null)
                    {
                        int durationMs = item.durationSeconds * 1000;
                        seekBar.setMax(durationMs);
                    }
                }

                // The menus and controls depend on the displayed file, so they are refreshed after
                // trackIndex changes.
                updateGotoMenuItem();
                updateMenuItems();
                refreshPlaybackUi();

                String activityTitle = getActivityTitleForAnalytics();
                String theme = ThemeResolver.getName(this, activityIndex);

                String data = "Podcast (" + theme + ")";

            }
        }
    }


    /**
     * Shows the cache's saved position for the file only when it is above 0; a 0 leaves the bar as
     * it was.
     */
    private void updateProgressFromCache(String filename)
    {
        if (cacheService != null)
        {
            int cachePosition = cacheService.getProgress(filename);
            if (cachePosition > 0 && getSeekBar() != null)
            {
                seekBar.setProgress(cachePosition);
                setCurrentTime(TimeFormatter.formatPosition(cachePosition));
            }
        }
    }

    /**
     * Returns NONE while the cache service is not bound, the same value resolveCacheState treats
     * as having no cache state.
     */
    private CacheItem.State getCacheState(String filename)
    {
        if (cacheService != null)
        {
            return cacheService.getState(filename);
        }
        return CacheItem.State.NONE;
    }

    /**
     * Both time views are looked up once and kept.
     */
    private void setTotalTime(String totalTimeString)
    {
        if (timeTotalView == null) timeTotalView = (TextView)findViewById(R.id.time_total);
        if (timeTotalView != null) timeTotalView.setText(totalTimeString);
    }

    private void setCurrentTime(String currentTimeString)
    {
        if (timeCurrentView == null) timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null) timeCurrentView.setText(currentTimeString);
    }


    /**
     * Brings the buttons, seek bar and status text in line with the audio service's current state.
     */
    private void refreshPlaybackUi()
    {
        // Follows the same steps as the STATE_CHANGED handler, but reads the state directly from
        // the bound service; does nothing while the service is unbound.
        if (audioService != null)
        {
            updatePlayPauseButtons(audioService.isPlaying());

            PlaybackState playbackState = audioService.getPlaybackState();
            if (playbackState == PlaybackState.Playing)
            {
                updateSeekBar();
                startBlink();
                String filename = getCurrentFileName();
                CacheItem.State cacheState = resolveCacheState(filename, CacheItem.State.PLAYING);
                setStatusText(cacheState);
            }
            else if (playbackState == PlaybackState.Paused)
            {
                stopBlink();
                setStatusText(CacheItem.State.PAUSED);
            }
            else if (playbackState == PlaybackState.Stopped)
            {
                resetSeekBar();
                startBlink();
                String filename = getCurrentFileName();
                CacheItem.State cacheState = resolveCacheState(filename, CacheItem.State.STOPPED);
                setStatusText(cacheState);
            }
            else if (playbackState == PlaybackState.Preparing)
            {
                startBlink();

                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isCacheable() && (cacheService == null || !cacheService.isDownloaded(item.url)))
                    {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
    }

    private void resetSeekBar()
    {
        // The current time text is reset to 0:00 even when there is no seek bar.
        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    private void updateSeekBar()
    {
        // Looked up on every call, unlike getSeekBar, so a seek bar cleared in onStop is found
        // again.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null)
        {
            boolean isPlaylistActive = playlist != null ? playlist.isSameList(audioService.getPlaylist()) : false;
            boolean isCurrentTrack = isPlaylistActive && audioService.currentTrackIndex == trackIndex;

            // When the service has this track loaded, show the playback progress; otherwise show the position saved in the cache.
            if (audioService.hasMedia() && isCurrentTrack)
            {
                // When the service has media and is on this track, the max and total come from the
                // service duration and the progress from its position; a position of 0 or less
                // shows 0:00.
                int duration = audioService.getDuration();
                seekBar.setMax(duration);

                int position = audioService.getPosition();
                if (position > 0)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatPosition(position));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int totalSeconds = audioService.getDuration();
                // A duration of 0 or less shows 0:00 as the total.
                setTotalTime(totalSeconds > 0 ? TimeFormatter.formatPosition(totalSeconds) : "0:00");

                // Poll the playback position once a second while playing.
                if (audioService.isPlaying())
                {
                    // Schedules one poll; seekRunnable then reposts itself every second while
                    // playing.
                    seekBar.postDelayed(seekRunnable, 1000);
                }
            }
            else
            {
                // Otherwise the bar shows the position the cache saved for the displayed item, or
                // 0 when there is none or the cache service is unbound.
                AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
                if (cacheService != null && item != null)
                {
                    int cachePosition = cacheService.getProgress(item.url);
                    if (cachePosition > 0)
                    {
                        seekBar.setProgress(cachePosition);
                        setCurrentTime(TimeFormatter.formatPosition(cachePosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                else
                {
                    // reset to zero.
                    seekBar.setProgress(0);
                }
            }

            // Each call installs a new listener that replaces the previous one. A drag seeks the
            // service only when the displayed track is current, but the position is always shown
            // and recorded in the cache, and playEpisode later reads it from the bar through
            // getSeekProgress.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Seek request has been sent by the user.
                    if (fromUser && audioService != null)
                    {
                        boolean isPlaylistActive = playlist != null ? playlist.isSameList(audioService.getPlaylist()) : false;
                        boolean isCurrentTrack = isPlaylistActive && audioService.currentTrackIndex == trackIndex;
                        if (isCurrentTrack)
                        {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatPosition(progress));
                        if (cacheService != null)
                        {
                            cacheService.setSize(getCurrentFileName(), progress);
                        }
                    }
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });

            // The pause button shows only when the service is playing this exact track.
            boolean shouldPause = audioService.isPlaying() && isCurrentTrack;
            updatePlayPauseButtons(shouldPause);
        }
    }

    /**
     * The blink starts only once setCurrentTime has looked up timeCurrentView, and the time view
     * is made visible when it starts.
     */
    private void startBlink()
    {
        if (blinkController != null && timeCurrentView != null)
        {
            blinkController.start();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlink()
    {
        if (blinkController != null)
        {
            blinkController.stop();
        }
    }

    /**
     * Runs on the seek bar's message queue every 1000 ms while the service plays. A pause ends the
     * chain after one last update, a stop ends it at once, and the null seekBar left by onStop
     * makes the next run do nothing.
     */
    private Runnable seekRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
            {
                boolean isPlaylistActive = playlist != null ? playlist.isSameList(audioService.getPlaylist()) : false;
                boolean isCurrentTrack = isPlaylistActive && audioService.currentTrackIndex == trackIndex;
                // Only the displayed track's position is copied; when the service is on another
                // track, the chain goes on without touching the bar.
                if (isCurrentTrack)
                {
                    int position = audioService.getPosition();
                    if (position > 0)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatPosition(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                if (audioService.isPlaying())
                {
                    // one second from now, again.
                    seekBar.postDelayed(seekRunnable, 1000);
                }
            }
        }
    };

    /**
     * Toggles the visibility of the current time on each tick of the blink handler.
     */
    private BlinkController blinkController = new BlinkController(new Runnable()
    {
        // Each tick switches the current time between visible and invisible; BlinkController
        // decides when ticks run.
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });


    ////////////////////////////////////////////////////////////////////////////////////////
    // BASE CLASS REQUIREMENTS

    @Override
    public void onBackPressed()
    {
        // finish is called before the superclass handles the back press.
        finish();
        super.onBackPressed();
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        // The analytics type is fixed, and the analytics title is the activity title resource.
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast39961_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        // Fixed answers to the base class: no custom window color, a detail screen, and a toolbar.
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        // The shared helper decides whether the parent screen can be reached.
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The same class list that onCreate searches to find activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView()
    {
        // The episode layout, which holds the music_controls stub that onCreate inflates.
        setContentView(R.layout.audio_episode_main);
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    // SERVICE CONTROL

    /**
     * Called when the activity is starting. Sets up the episode controls, resolves this podcast's activity index
     * and restores the track index.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast39961_activity_title);

        // Views are looked up only after the controls stub is inflated.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.episode_controls);
            // NO_ID keeps the inflated layout's own id, so lookups by R.id.music_controls still find
            // it as a LinearLayout in onToolbarSwatchReady.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                // If inflation gives no view, the stub area is hidden.
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setOnClickListener(playClickListener);
            // The play button, pause button and buttons layout are each registered for the context
            // menu built in onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsLayout == null) buttonsLayout = findViewById(R.id.buttons);
        if (buttonsLayout != null)
        {
            registerForContextMenu(buttonsLayout);
        }

        // activityIndex becomes the position of the parent podcast class in activity_000_classes,
        // comparing after the package name is put in front of each entry. For example, if the
        // third entry is Podcast39961, the index becomes 2. It stays -1 when the class is not
        // listed; showTrack passes it to ThemeResolver.
        if (activityIndex == -1)
        {
            activityIndex = -1;

            int[] arrayIds = new int[] {R.array.activity_000_classes, };
            for (int arrayIndex = 0; arrayIndex <= 0; arrayIndex++)
            {
                String className = "com.mivorio.dev603083.app835271.Podcast39961";
                String[] classNames = getResources().getStringArray(arrayIds[arrayIndex]);
                String packageName = getPackageName() + ".";
                int i = 0;
                for (String currName: classNames)
                {
                    String classNameWithPackage = packageName + currName;
                    if (className.equals(classNameWithPackage))
                    {
                        activityIndex = i;
                        break;
                    }
                    ++i;
                }
            }
        }

        if (savedInstanceState != null)
        {
            // The track saved in onSaveInstanceState is read back here, and onStart shows it once
            // the playlist has been loaded.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1)
            {
                showTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1)
        {
            Intent intent = getIntent();
            if (intent != null)
            {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast39961_PlaylistManager.getCurrentPlaylist();
                showTrack(trackIndex);
            }
        }

        // Loads a content ad into contentAdLayout; onDelayedAdLoad repeats the same call.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);

        // Volume buttons changes media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // With -1, the widget color comes from the toolbar theme until onToolbarSwatchReady passes
        // a text color.
        applyThemeColor(-1);

    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Only the track index is saved.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Only delegates; onCreate reads the saved track index instead.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        // The new intent replaces the old one, so later getIntent calls see it. The playlist is
        // refreshed from the manager when the manager has one, and an index other than -1 is shown
        // at once.
        if (intent != null)
        {
            setIntent(intent);
            Playlist currentPlaylist = Podcast39961_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null)
            {
                playlist = currentPlaylist;
            }
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1)
            {
                showTrack(trackIndex);
            }
        }
    }

    /**
     * Called when the activity is starting or returning to the foreground.
     * It then restores selected preferences, connects to the audio and cache services
     * and registers receivers for events from the audio service, the downloader and the cache service.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // The playlist comes from the manager only when none is held; later starts keep the
        // current instance, which may be the service's own after onServiceConnected.
        if (playlist == null)
        {
            playlist = Podcast39961_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null)
        {
            // A track that was already shown is drawn again, so changes made while stopped appear;
            // otherwise the launching intent's TRACK_INDEX is used, and -1 shows nothing.
            if (trackIndex != -1)
            {
                showTrack(trackIndex);
            }
            else
            {
                Intent intent = getIntent();
                if (intent != null)
                {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1)
                    {
                        showTrack(trackIndex);
                    }
                }
            }
        }

        // Read on every start, so a change made on the preferences screen applies on return.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is only bound here, not started; BIND_AUTO_CREATE creates it for the
        // bind if needed. Playback requests start it through startAudioService.
        if (!serviceBound && !serviceStartRequested)
        {
            serviceStartRequested = true;
            Intent intent = new Intent("com.mivorio.dev603083.app835271.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev603083.app835271.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, with BIND_IMPORTANT; when it is still bound
        // from before, the cache files are simply selected again.
        if (!cacheBound && !cacheBindStarted)
        {
            cacheBindStarted = true;
            Intent intent = new Intent("com.mivorio.dev603083.app835271.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound && cacheService != null)
        {
            // Select the shared cache and preload this podcast's cache.
            cacheService.switchFile("audio_cache.dat");
            cacheService.preload("Podcast39961_cache.dat");
        }

        // Each receiver is created and registered only when its field is null, and every filter
        // also carries CATEGORY_DEFAULT.
        if (audioReceiver == null)
        {
            // The audio service sends state changed events during activity.
            IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev603083.app835271.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev603083.app835271.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev603083.app835271.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev603083.app835271.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev603083.app835271.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioReceiver, audioServiceFilter);
            }
        }

        if (downloadReceiver == null)
        {
            IntentFilter downloadFilter = new IntentFilter("com.mivorio.dev603083.app835271.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.mivorio.dev603083.app835271.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.mivorio.dev603083.app835271.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.mivorio.dev603083.app835271.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null)
            {
                localBroadcastManager.registerReceiver(downloadReceiver, downloadFilter);
            }
        }

        if (cacheReceiver == null)
        {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev603083.app835271.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev603083.app835271.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev603083.app835271.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev603083.app835271.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev603083.app835271.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev603083.app835271.AudioCache.broadcast.ERROR");
            cacheFilter.addAction("com.mivorio.dev603083.app835271.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev603083.app835271.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
            {
                localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
            }
        }

        // Does nothing while the audio service is not connected; onServiceConnected calls it again
        // once the service is there.
        updateSeekBar();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // The cache is saved before the unbinding below sets cacheService to null.
        AudioCacheService.requestSave(this, cacheService);

        // A bind that has not connected yet, or whose service disconnected, is released too.
        if (serviceBound || serviceStartRequested)
        {
            unbindService(audioConnection);

            // All bind state is reset, so the next onStart binds again.
            serviceBound = false;
            serviceStartRequested = false;
            audioService = null;
        }

        if (cacheBound || cacheBindStarted)
        {
            unbindService(cacheConnection);

            cacheBound = false;
            cacheBindStarted = false;
            cacheService = null;
        }

        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloadReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }

        if (cacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // The dropped view references are looked up again on next use.
        statusTextView = null;
        seekBar = null;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The go-to-track item shows when the service holds this playlist and the playlist's
        // current index is set and differs from the displayed track; for example, current 2 and
        // displayed 4 shows it.
        if (gotoTrackItem != null)
        {
            if (playlist != null && audioService != null)
            {
                boolean isActive = playlist.isSameList(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                boolean enableGotoTrack = isActive && trackIndex != -1 && trackIndex != this.trackIndex;
                gotoTrackItem.setVisible(enableGotoTrack);
            }
            else
            {
                gotoTrackItem.setVisible(false);
            }
        }

        // The download items need downloadsEnabled, a bound cache service and a playlist;
        // otherwise all three are hidden.
        if (downloadsEnabled && cacheService != null && playlist != null)
        {
            String filename = getCurrentFileName();
            AudioItem item = playlist.getItem(trackIndex);
            // "Cacheable" here also means "not downloaded yet"; a downloaded episode is deletable.
            boolean isCacheable = item != null && item.isCacheable() && !cacheService.isDownloaded(filename);
            if (downloadItem != null)
            {
                boolean isDownloadPermitted = isCacheable && isDownloadable(filename);
                downloadItem.setVisible(isDownloadPermitted);
            }

            if (cancelDownloadItem != null)
            {
                // The cancel item covers QUEUED files as well as DOWNLOADING ones.
                boolean isDownloading = isCacheable && isQueuedOrDownloading(filename);
                cancelDownloadItem.setVisible(isDownloading);
            }

            if (deleteItem != null)
            {
                boolean isDeletable = item != null && item.isCacheable() && cacheService.isDownloaded(getCurrentFileName());
                deleteItem.setVisible(isDeletable);
            }
        }
        else
        {
            if (downloadItem != null) downloadItem.setVisible(false);
            if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
            if (deleteItem != null) deleteItem.setVisible(false);

        }
        return super.onPrepareOptionsMenu(menu);
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    // MENU OPTIONS

    /**
     * Called by the system when it needs to populate the options menu.
     *
     * @return the result of the superclass' method for populating the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);


        // The items are kept in fields so updateGotoMenuItem, updateMenuItems and
        // onPrepareOptionsMenu can change their visibility later.
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);

        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // When sharing is enabled, share is pinned to the action bar with a share icon; otherwise
        // it is removed from the menu.
        if (shareEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Passes the inflater and menu to the base class's three-argument overload.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Called when the user selects an item from the options menu.
     *
     * @param item the menu item that was selected.
     *
     * @return true for the items handled here, otherwise the result of the superclass implementation.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handles the items of podcast_episode_options_menu; any other id goes to the superclass.
        switch (item.getItemId())
        {
            case R.id.preferences:
            {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            }

            case R.id.goto_current_track:
            {
                // Moves the screen to the playlist's current track; an index of -1 or a missing
                // playlist shows a toast instead.
                if (playlist != null)
                {
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1)
                    {
                        showTrack(trackIndex);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            }

            case R.id.download:
            {
                // Same fallback as the context menu: without a bound cache service, a DOWNLOAD
                // intent with AUTOPLAY false is started.
                if (cacheService != null)
                {
                    cacheService.download(getCurrentFileName(), false);
                }
                else
                {
                    Intent intent = new Intent("com.mivorio.dev603083.app835271.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev603083.app835271.extra.FROM_URI", getCurrentFileName());
                    intent.putExtra("com.mivorio.dev603083.app835271.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }

            case R.id.cancel_download:
            {
                if (cacheService != null)
                {
                    cacheService.cancelDownload(getCurrentFileName());
                }
                return true;
            }

            case R.id.delete:
            {
                if (cacheService != null)
                {
                    cacheService.deleteCachedFile(getCurrentFileName());
                }
                else
                {
                    Intent intent = new Intent("com.mivorio.dev603083.app835271.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev603083.app835271.extra.FROM_URI", getCurrentFileName());
                    startService(intent);
                }
                return true;
            }

            case R.id.rewind:
            {
                // As in the context menu rewind, this zeroes the service position and the cache
                // position of the playlist's current item, and updates the bar only when the
                // displayed track is active.
                if (isPlaylistActive())
                {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null)
                    {
                        AudioItem playingItem = playlist.getCurrentItem();
                        if (playingItem != null)
                        {
                            cacheService.setSize(playingItem.url, 0);
                        }
                    }
                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null && isCurrentTrackActive())
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }

            case R.id.stop:
            {
                if (isPlaylistActive())
                {
                    Intent intent = new Intent("com.mivorio.dev603083.app835271.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            }

            case R.id.share:
            {
                // Builds "title (artist, album, date) url" from the displayed item, leaving out
                // empty parts; for example, an artist A, no album and a parsed date give "Title
                // (A, date) url". With no playlist, the activity title is used. Either way, the
                // text is wrapped in the listening_to string.
                String titleAuthor = "";
                String title = getTitle().toString();

                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        String trackTitle = audioItem.title;
                        String trackAuthor = audioItem.artist;
                        String trackAlbum = audioItem.album;
                        String trackDate = audioItem.pubDate;
                        boolean includesAuthor = trackAuthor != null && trackAuthor.length() > 0;
                        boolean includesAlbum = trackAlbum != null && trackAlbum.length() > 0;
                        boolean includesDate = trackDate != null && trackDate.length() > 0;

                        if (includesAuthor || includesAlbum || includesDate)
                        {
                            trackTitle += " (";
                            if (includesAuthor)
                            {
                                trackTitle += trackAuthor;
                                if (includesAlbum)
                                {
                                    trackTitle += ", " + trackAlbum;
                                }
                                if (includesDate)
                                {
                                    // A date that does not parse is left out of the text.
                                    Date d = DateParser.parse(trackDate);
                                    if (d != null)
                                    {
                                        trackDate = DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                        trackTitle += ", " + trackDate;
                                    }
                                }
                            }
                            else if (includesAlbum)
                            {
                                trackTitle += trackAlbum;
                                if (includesDate)
                                {
                                    Date d = DateParser.parse(trackDate);
                                    if (d != null)
                                    {
                                        trackDate = DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                        trackTitle += ", " + trackDate;
                                    }
                                }
                            }
                            else if (includesDate)
                            {
                                Date d = DateParser.parse(trackDate);
                                if (d != null)
                                {
                                    trackDate = DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    trackTitle += trackDate;
                                }
                            }
                            trackTitle += ")";
                        }
                        trackTitle += " ";
                        titleAuthor = trackTitle;
                        titleAuthor += audioItem.url;
                    }
                    title = titleAuthor;
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(intent);
                return true;
            }

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Updates the visibility of the download, cancel download and delete menu items,
     * invalidating the options menu when any of them changed.
     */
    private void updateMenuItems()
    {
        // Works like onPrepareOptionsMenu, but changes only items whose visibility differs and
        // invalidates the menu once at the end, so frequent download events do not rebuild an
        // unchanged menu.
        boolean needsMenuUpdate = false;
        if (cacheService != null && playlist != null)
        {
            String filename = getCurrentFileName();
            AudioItem item = playlist.getItem(trackIndex);
            boolean isCacheable = item != null && item.isCacheable() && !cacheService.isDownloaded(filename);
            if (downloadItem != null)
            {
                boolean isDownloadPermitted = isCacheable && isDownloadable(filename);
                if (downloadItem.isVisible() != isDownloadPermitted)
                {
                    downloadItem.setVisible(isDownloadPermitted);
                    needsMenuUpdate = true;
                }
            }

            if (cancelDownloadItem != null)
            {
                // Here the cancel item shows only for a DOWNLOADING file.
                boolean isDownloading = isCacheable && isDownloading(filename);
                if (cancelDownloadItem.isVisible() != isDownloading)
                {
                    cancelDownloadItem.setVisible(isDownloading);
                    needsMenuUpdate = true;
                }
            }


            if (deleteItem != null)
            {
                boolean isDeletable = item != null && item.isCacheable() && cacheService.isDownloaded(getCurrentFileName());
                if (deleteItem.isVisible() != isDeletable)
                {
                    deleteItem.setVisible(isDeletable);
                    needsMenuUpdate = true;
                }
            }
        }
        else
        {
            if (downloadItem != null)
            {
                if (downloadItem.isVisible())
                {
                    downloadItem.setVisible(false);
                    needsMenuUpdate = true;
                }
            }
            if (cancelDownloadItem != null)
            {
                if (cancelDownloadItem.isVisible())
                {
                    cancelDownloadItem.setVisible(false);
                    needsMenuUpdate = true;
                }
            }
            if (deleteItem != null)
            {
                if (deleteItem.isVisible())
                {
                    deleteItem.setVisible(false);
                    needsMenuUpdate = true;
                }
            }
        }

        if (needsMenuUpdate)
        {
            supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Loads the content ad again into the same layout used in onCreate.
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }
}
