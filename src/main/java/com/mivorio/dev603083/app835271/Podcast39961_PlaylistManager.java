/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, handling one queued
 * intent at a time and branching on its action in onHandleIntent. Every step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences under "STATUS", so the
 * static helpers can report progress to any context without a bound service. Results go out as
 * local broadcasts: loaded, not loaded, expanded, saved, or an error that carries the status name.
 * The last loaded or expanded playlist sits in a static field that expand and save read, so a load
 * or setCurrentPlaylist must come first. Cancel requests are caught in onStartCommand on the main
 * thread, where they set flags that the running job checks.
 */
package com.mivorio.dev603083.app835271;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mivorio.dev603083.app835271.Playlist.PlaylistExpander;
import com.mivorio.dev603083.app835271.Playlist.PlaylistExpander.ExpanderState;
import com.mivorio.dev603083.app835271.Playlist.PlaylistLoader;
import com.mivorio.dev603083.app835271.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class Podcast39961_PlaylistManager extends IntentService
{
    /**
     * Name of the private preferences file that persistStatus writes and getStatus reads.
     */
    private static final String SHARED_PREF_NAME =
            "com.mivorio.dev603083.app835271.Podcast39961.PlaylistManager";

    /**
     * Actions dispatched by onHandleIntent, except ACTION_CANCEL, which takes effect in
     * onStartCommand before the intent is queued.
     */
    private static final String ACTION_LOAD =
            "com.mivorio.dev603083.app835271.Podcast39961.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.mivorio.dev603083.app835271.Podcast39961.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.mivorio.dev603083.app835271.Podcast39961.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.mivorio.dev603083.app835271.Podcast39961.PlaylistManager.action.CANCEL";

    /**
     * The four resource-id extras name string-array resources that are read during expansion.
     */
    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev603083.app835271.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev603083.app835271.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev603083.app835271.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev603083.app835271.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME =
            "com.mivorio.dev603083.app835271.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev603083.app835271.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev603083.app835271.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev603083.app835271.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
            "com.mivorio.dev603083.app835271.PlaylistManager.extra.STATUS";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process for the
     * same action get them.
     */
    private static final String BROADCAST_ERROR =
            "com.mivorio.dev603083.app835271.Podcast39961.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev603083.app835271.Podcast39961.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev603083.app835271.Podcast39961.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev603083.app835271.Podcast39961.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev603083.app835271.Podcast39961.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Static so the playlist outlives each service instance, since the service can be destroyed
     * between intents. It is replaced only after a successful load or expansion.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread, and both sides read and write these fields.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request and not reset anywhere in this class, so it stays true for the
     * rest of this instance's life.
     */
    private volatile boolean cancelled;
    private volatile PlaylistLoader playlistLoader;
    private volatile PlaylistExpander playlistExpander;
    private LocalBroadcastManager localBroadcastManager;

    public Podcast39961_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Podcast39961_PlaylistManager");
    }

    static Intent createLoadIntent(final Context context, final String filename)
    {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Podcast39961_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a file loaded this way
        // is accepted however old it is. The one-day default in onHandleIntent applies only when
        // this extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the loader is cancelled, its state is not DONE, the data is stale, or the file
     * is missing or unreadable; in each case the status field records why.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge)
    {
        Playlist playlist = null;
        playlistLoader = new PlaylistLoader();
        if (playlistLoader != null)
        {
            try
            {
                // The time is taken before load runs, so the age is measured from the moment of
                // the request.
                long timestamp = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // If the loader is neither cancelled nor DONE, this method sets no status, so the
                // LOADING status set by onHandleIntent stays in place.
                if (!playlistLoader.isCancelled() &&
                        playlistLoader.state == LoaderState.DONE) {
                    // Example: with loadedAt 1000, now 5000 and maxAge 3000, the age is 4000, so
                    // the result is STALE. A negative age, meaning loadedAt lies after now, is
                    // also treated as stale.
                    long age = timestamp - playlistLoader.loadedAt;
                    if (maxAge > 0) {
                        if (age < 0 || age > maxAge) {
                            setStatus(PlaylistStatus.STALE);
                            return playlist;
                        }
                    }
                    // AudioService is told about the playlist here, but currentPlaylist is only
                    // set later by onHandleIntent after its cancellation check.
                    playlist = new Playlist(playlistLoader, this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so this handler has to come before
                // the general one for NOT_FOUND to be recorded instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted copy rather than the field, so code outside the service sees the last
     * status written. It returns UNKNOWN if nothing was ever stored, and valueOf throws
     * IllegalArgumentException if the stored name matches no constant.
     */
    static PlaylistStatus getStatus(final ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        String statusName;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
        {
            statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    public static String getPreferencesName()
    {
        return SHARED_PREF_NAME + ".";
    }

    /**
     * Lets other code install a playlist that a later expand or save will use, without loading one
     * first.
     */
    static void setCurrentPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename)
    {
        // A null playlist, or a null or empty filename, ends with ERROR_SAVING and an error
        // broadcast. When the filename is null, that broadcast carries no filename extra.
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Keeping the loader in the field means onDestroy sees it while the status is SAVING and
        // leaves it running.
        playlistLoader = new PlaylistLoader(playlist);
        if (playlistLoader == null)
            return;

        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * broadcastError reads the status field, so setStatus must run before it for the broadcast to
     * carry the new status.
     */
    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;
        persistStatus("STATUS", status);
    }

    private void broadcastSaved(final String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void persistStatus(final String key, final PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit() writes synchronously and blocks the worker thread until the write is
                // done.
                editor.commit();
            }
        }
    }

    private void broadcastError(final String filename, final String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name is included because receivers cannot tell from the action alone whether
        // loading, expanding, saving or a cancellation failed.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Like the two helpers below, this reads the persisted status through getStatus, so it gives a
     * snapshot that the worker thread may change right after.
     */
    static boolean isExpanding(final ContextWrapper context)
    {
        return Podcast39961_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context)
    {
        final PlaylistStatus status = Podcast39961_PlaylistManager.getStatus(context);
        return (
                status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING
        );
    }

    static boolean isSavingOrExpanding(final ContextWrapper context)
    {
        final PlaylistStatus status = Podcast39961_PlaylistManager.getStatus(context);
        return (
                status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING
        );
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must be set before any intent is handled, because every broadcast helper sends through
        // it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While saving, the loader is writing the file, so it is not marked cancelled. An idle or
        // running loader used for a load is.
        if (status != PlaylistStatus.SAVING)
        {
            if (playlistLoader != null)
            {
                if (playlistLoader.state == LoaderState.IDLE || playlistLoader.state == LoaderState.RUNNING)
                {
                    playlistLoader.state = LoaderState.CANCELLED;
                }
            }
        }

        if (playlistExpander != null) {
            if (
                    playlistExpander.state == ExpanderState.IDLE ||
                    playlistExpander.state == ExpanderState.RUNNING
            )
            {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        if (intent == null)
        {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action))
        {
            // LOADING is persisted before any work starts, so isLoadingOrExpanding reports true
            // for the whole load.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // 1440 minutes converts to 86,400,000 ms, which is one day. It applies only when the
            // intent has no max-age extra.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    TimeUnit.MILLISECONDS.convert(1440, TimeUnit.MINUTES));
            if (filename != null && !"".equals(filename))
            {
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // All three cancel sources are checked after the load returns. The expander check
                // covers an expander left over from an earlier expand in this same instance.
                if (cancelled ||
                        (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null)
                {
                    if (playlist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced only on success, so a failed or stale
                        // load keeps the previous one.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                    return;
                }

                // Reached when loadPlaylist returned null. The status extra then holds STALE,
                // NOT_FOUND, ERROR_LOADING or, when the loader did not finish, LOADING.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(broadcastIntent);
                return;
            }

            // The filename extra was missing or empty.
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
            return;
        }

        if (ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);

            // Expansion builds on an already loaded playlist. Without one, it fails at once with
            // no filename and no playlist id in the error.
            Playlist partialPlaylist = currentPlaylist;
            if (partialPlaylist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            Playlist playlist = null;

            String playlistId = partialPlaylist.id;
            // Missing ids default to 0, and getStringArray(0) throws Resources.NotFoundException,
            // so callers must supply all four ids.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A save follows only when the flag is true and the filename is not empty. A null
            // filename passes this test and then fails inside savePlaylist with ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // When a cancel arrived before this point, no expander is built and playlist stays
            // null.
            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, partialPlaylist.id);
            }
            else if (partialPlaylist != null)
            {
                Resources resources = getResources();
                if (resources != null)
                {
                    playlistExpander = new PlaylistExpander(
                            partialPlaylist.id, partialPlaylist.title);
                    if (playlistExpander != null)
                    {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // The expander starts from the partial playlist's own arrays and is then
                        // given the four resource arrays before build produces the expanded
                        // playlist.
                        playlistExpander.files = partialPlaylist.files;
                        playlistExpander.titles = partialPlaylist.titles;
                        playlistExpander.descriptions = partialPlaylist.descriptions;
                        playlistExpander.trackTypes = partialPlaylist.trackTypes;
                        playlist = playlistExpander.setResources(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // Checked after build, because a cancel can land from the main thread while build is
            // running.
            if (playlistExpander != null && playlistExpander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (playlist != null)
            {
                // EXPANDED is recorded and AudioService notified before the static playlist is
                // replaced and the broadcast is sent.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null)
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
                if (saveAfterExpanding)
                {
                    // Saving sends its own saved or error broadcast and moves the status on to
                    // SAVING, then SAVED or ERROR_SAVING.
                    savePlaylist(playlist, filename);
                }
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }

            return;
        }

        if (ACTION_SAVE.equals(action))
        {
            // If no playlist is current, savePlaylist turns this into ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
            return;
        }

        if (ACTION_CANCEL.equals(action))
        {
            // Cancellation is handled in onStartCommand.
        }
    }

    /**
     * super.onStartCommand still queues the cancel intent, which onHandleIntent ignores. stopSelf
     * leads to onDestroy, which cancels any loader or expander that is still idle or running.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        /* Cancel requests are handled here, on the calling thread, so that a load or
         * expansion still running in onHandleIntent can be stopped.
         */
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (playlistLoader != null)
                {
                    playlistLoader.state = LoaderState.CANCELLED;
                }
                if (playlistExpander != null)
                {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
