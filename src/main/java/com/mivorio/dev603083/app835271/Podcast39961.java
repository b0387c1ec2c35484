/*
 * Runs a podcast episode list screen: it shows a playlist in a RecyclerView, binds to an audio
 * playback service and an audio cache service, and drives playback, downloads, ringtone
 * assignment, sharing and a track-info dialog for the list's items. The playlist comes from one of
 * two places. When the list is expandable, it comes from the playlist manager service, which loads
 * the saved JSON file or expands the list and answers through local broadcasts. Otherwise it is
 * built directly from four string-array resources in onCreate. onStart binds both services and
 * registers four local broadcast receivers, and onStop saves, cancels the sync task, unbinds and
 * unregisters, so every service-dependent field may be null outside that window. A background task
 * reconciles each item's cache state with file presence and with the playback service's current
 * item, and redraws the list when anything changed.
 */
package com.mivorio.dev603083.app835271;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Podcast39961 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnEpisodeClickListener, PlaylistAdapter.ContextMenuProvider {
    /**
     * Gates the download and download-and-play entries in populateContextMenu; shared by every
     * instance because it is static.
     */
    private static boolean downloadEnabled = true;
    /**
     * Shared by all instances; isParentReachable delegates to it.
     */
    private static MivorioActivity.ActivityHelper navigationHelper = new MivorioActivity.ActivityHelper();

    /**
     * These three flags gate context-menu groups 1, 2 and 3 in onContextItemSelected; while a flag
     * is false, that group's selection is consumed without any action.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;

    /**
     * At most one sync pass is referenced here: startCacheSync cancels the previous one before
     * replacing it, and onStop cancels it and clears the field.
     */
    private PlaylistCacheSyncTask cacheSyncTask;

    /**
     * cacheBound turns true in cacheConnection.onServiceConnected. cacheBindStarted is true from
     * the bind request in onStart until onStop, so onStart does not bind twice and onStop also
     * unbinds a bind that has not connected yet.
     */
    private boolean cacheBound;
    private boolean cacheBindStarted;
    /**
     * Set by cacheConnection and cleared in onStop; callers copy it into a local first because it
     * can become null between checks.
     */
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Obtained in onCreate; all four receivers are registered with it in onStart and unregistered
     * in onStop.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Inflated in onCreateDialog for dialog 2; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The trackInfo* values are filled by showTrackInfo, written to and read from the saved-state
     * bundle, and rendered by onPrepareDialog, so the dialog can be rebuilt after recreation
     * without fetching again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is non-null from the context-menu selection until
     * showTrackInfo or a cancel clears it, and a non-null value in the saved bundle tells onCreate
     * that a fetch was in progress.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last live stream whose info fetch reported trackInfoCancelled. hasNewBadHtml
     * compares against it, so a second request for that same URL skips the network fetch and shows
     * the dialog without stream metadata.
     */
    volatile String lastBadHtml;

    /**
     * Decides whether onCreate asks the playlist manager to load or builds from resources, whether
     * onRestart refreshes the list and whether onStop saves it; it is kept in the saved bundle.
     */
    private boolean playlistExpandable;
    /**
     * When true and the service is connected, track 0 starts playing; onCreate sets it to false,
     * and each autoplay path clears it after use.
     */
    private boolean autoPlayFirst;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * refreshMenuItem is the menu's refresh action, or null before the menu exists or when it was
     * removed. startProgressWhenReady defers the progress display until onCreateOptionsMenu, and
     * needRefreshAction decides whether the refresh action stays in the menu.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * shareEnabled controls the share entry (group 4) of the item context menu; shareMenuEnabled
     * controls the share action in the options menu.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Created with the looper of the thread that constructs the activity; showTrackInfo and the
     * dialog code post to it so their dialog calls run there.
     */
    private final Handler handler = new Handler();

    /**
     * Stays -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none; it is reset
     * to -1 once one of the autoplay paths has handled it.
     */
    private int autoPlayTrack = -1;
    /**
     * True while dialog 2 is meant to be visible; the dialog's OK button and its cancel both clear
     * it.
     */
    boolean showingTrackInfo;
    /**
     * Resolved once per instance in onCreate; the share fallback text passes it to
     * ThemeResolver.getName.
     */
    int activityIndex = -1;

    /**
     * Holds a ringtone request across the permission dialog, the system permission prompt and the
     * write-settings screen. The option 1 to 3 also serves as the permission request code, and -1
     * in both fields means nothing is pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from preferences on each onStart.
     */
    private PlayMode playerPreference = PlayMode.STREAM;
    /**
     * Reused by setRepeatMode so that a new repeat message replaces the text of the previous
     * toast.
     */
    private Toast toast = null;

    private int lastPositionMark = -536870913;
    private int lastDurationMark = -536870913;

    /**
     * Set by audioConnection.onServiceConnected and cleared only in onDestroy, so it can still
     * hold the last service after a disconnect.
     */
    private AudioService audioService;
    private Playlist playlist;
    private AudioCacheController cacheAdapterSource;
    /**
     * Read by the audio receiver and progressUpdater, both of which skip their work while it is
     * null; onStop clears it.
     */
    private SeekBar seekBar;

    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * Keeps the last swatch that was not -1.
     */
    private int toolbarSwatch;
    /**
     * Last text passed to showStatusText, saved in the bundle so onCreate can show it again.
     */
    private String statusText;

    /**
     * Flipped on each blink tick, so the time view alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * serviceBound reflects the audio connection state; serviceStartRequested marks a bind request
     * that is outstanding, so onStart and playTrack do not bind twice and onStop can unbind it.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    private AudioServiceReceiver audioReceiver;

    /**
     * True only when the service is connected, a playlist is loaded and the service holds the same
     * list by isSameList. The audio receiver and the prev/next buttons use it to decide whether
     * the service or the local list handles an action.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null &&
                playlist != null &&
                playlist.isSameList(audioService.getPlaylist()));
    }

    /**
     * Builds the share text as the title, a parenthesised list of album, artist and formatted date
     * for those that are non-empty, a space and the URL. For example, title "Ep 1", no album,
     * artist "Ann" and a pubDate gives "Ep 1 (Ann, <date>) <url>". Without a title, only the URL
     * is used, and with neither the empty text is still wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String nowPlayingText = "";
        // check for null/empty values really just in case they somehow get passed as such
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.pubDate;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // Each part is joined with ", " only after an earlier part, so the separator never
                // leads inside the parentheses.
                if (haveAlbum || haveArtist || haveYear) {
                    title += " (";
                    if (haveAlbum) {
                        title += album;
                        if (haveArtist) {
                            title += ", " + artist;
                        }
                        if (haveYear) {
                            // pubDate is parsed by DateParser and rendered as an abbreviated date
                            // in the device's format.
                            title += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    else if (haveArtist) {
                        title += artist;
                        if (haveYear) {
                            title += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    else if (haveYear) {
                        title += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                    title += ")";
                }
                // The title is non-empty at this point, so a space always separates it from the
                // URL.
                if (title.length() > 0) {
                    title += " ";
                }
                title += item.url;
                nowPlayingText = title;
            }
            else {
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = item.url;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Wraps buildPlayIntent in a service PendingIntent. The caller supplies a distinct request
     * code because pending intents that differ only in extras would otherwise resolve to the same
     * one, and flags of 0 keep its original extras.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String eventName, int requestCode) {
        Intent playIntent = buildPlayIntent(context, playlist, trackIndex, eventName);
        return PendingIntent.getService(context, requestCode, playIntent, 0);
    }

    /**
     * Builds an explicit PLAY intent for AudioService with the track index, player type 2, the
     * playlist id when a playlist is given, the playlist manager's preference name and an optional
     * title. It also nests a PendingIntent that asks the playlist manager to load the saved JSON
     * file.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String eventName) {
        Intent intent = new Intent("com.mivorio.dev603083.app835271.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev603083.app835271.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev603083.app835271.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev603083.app835271.extra.PLAYLIST_ID", playlist.id);
        }
        String playlistManagerName = Podcast39961_PlaylistManager.getPreferencesName();
        intent.putExtra("com.mivorio.dev603083.app835271.extra.PLAYLIST_MANAGER_PREFIX", playlistManagerName);

        // A null or empty event name leaves the TITLE extra out.
        if (eventName != null && !eventName.isEmpty()) {
            intent.putExtra("com.mivorio.dev603083.app835271.extra.TITLE", eventName);
        }

        String playlistFilename = "Podcast39961_playlist.json";
        Intent playlistIntent = Podcast39961_PlaylistManager.createLoadIntent(context, playlistFilename);
        // The nested pending intent gets its own request code from RequestCodeGenerator, so it
        // does not collide with the outer one.
        PendingIntent playlistPintent = PendingIntent.getService(context, RequestCodeGenerator.next(), playlistIntent, 0);
        intent.putExtra("com.mivorio.dev603083.app835271.extra.PLAYLIST_LOAD_INTENT", playlistPintent);

        return intent;
    }

    /**
     * Second step of the ringtone flow, after write-settings access. Without the storage
     * permission it either explains first (a rationale dialog whose OK requests it) or requests
     * directly, with the option as the request code so onRequestPermissionsResult can map it back.
     * With the permission it sets the ringtone right away.
     */
    private void setRingtoneWithPermission(int ringtoneOption, int trackIndex) {
        pendingRingtoneType = ringtoneOption;
        pendingTrackIndex = trackIndex;

        boolean gotPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!gotPermission) {
            boolean show = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (show) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(
                                                Podcast39961.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    }
                                    // Cancel, and any other button, drops the pending request, so
                                    // a later permission result has nothing to apply.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog with back or a tap outside also drops the
                                // pending request.
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                // The request code matches cases 1 to 3 in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneOption);
            }
        }
        else {
            // the option (1, 2, 3) maps to the RingtoneManager type
            switch (ringtoneOption) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    // invalid ringtone type; ignore
                    break;
            }
            // No permission callback follows this path, so the pending values are cleared here.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Sends a LOAD request to the playlist manager for the saved JSON file with the given maximum
     * age. The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver, and NOT_LOADED falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev603083.app835271.Podcast39961.PlaylistManager.action.LOAD", null, Podcast39961.this, Podcast39961_PlaylistManager.class);
        String filename = "Podcast39961_playlist.json";
        intent.putExtra("com.mivorio.dev603083.app835271.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev603083.app835271.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Ends a track-info fetch and shows the result. It clears the fetch state, then on the handler
     * removes progress dialog 3, builds the title and stream metadata, stores them in the
     * trackInfo fields and shows dialog 2. For example, item title "T" with song title "S" gives
     * the title "T", two line separators and "S".
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastMetadata info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3 /*GET_TRACK_INFO_DIALOG*/);

                    String title, artist, album, year;
                    // Artist, album and year stay empty on every path, so onPrepareDialog hides
                    // those three rows.
                    artist = album = year = "";
                    String meta = "";
                    // none() is compared by identity, so the sentinel passed for a known-bad
                    // stream URL produces the plain item title and no metadata block.
                    if (info != null && info != ShoutcastMetadata.none()) {
                        String nl = System.getProperty("line.separator");
                        title = info.getSongTitle().length() > 0 ? item.title + nl + nl + info.getSongTitle() : item.title;
                        // A streamStatus of 0 picks the offline label; each following line formats
                        // one listener or bitrate value into its string resource.
                        meta =
                                getString(info.streamStatus == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + nl +
                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) + nl +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) + nl +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        title = item.title;
                    }

                    trackInfoTitle = title;
                    trackInfoShoutcast = meta;
                    trackInfoArtist = artist;
                    trackInfoAlbum = album;
                    trackInfoYear = year;
                    trackInfoDescription = item.description;
                    // A new result starts at the top; only a value restored from the bundle
                    // scrolls elsewhere.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Podcast39961.this.showDialog(2 /*SHOW_TRACK_INFO_DIALOG*/);
                    hasNewBadHtml(item.url);
                }
            });
        }
    }

    /**
     * Uses one click listener for both OK and Cancel, so the listener tells them apart by the
     * button argument. The cancel listener covers dismissal by back or an outside tap, which fires
     * neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        final AlertDialog dlg = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        dlg.show();
    }

    /**
     * True only for a non-null URL that differs from the last URL whose fetch was cancelled; a
     * null URL gives false.
     */
    private boolean hasNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Remembers the text for onSaveInstanceState, then finds the title view lazily. playTrack and
     * onStop reset the cached view to null, so the lookup runs again after those.
     */
    private void showStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Looks up the time view on first use and keeps it for later calls.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise it checks
     * that the file exists in the cache service's directory.
     */
    private boolean isCachedFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * Each call starts a new task. An earlier task that is still running is cancelled first, so
     * onStop has only the latest one to cancel.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new PlaylistCacheSyncTask();
        if (cacheSyncTask != null) {
            // execute() uses AsyncTask's default serial executor, so this pass starts only after
            // any cancelled earlier pass has returned; the empty argument array is ignored by
            // doInBackground.
            cacheSyncTask.execute(new Void[0]);
        }
    }

    /**
     * First step of the ringtone flow when the system write-settings access is missing. It stores
     * the pending request and asks for confirmation. OK opens the system screen with request code
     * 50, and onActivityResult then rechecks access and continues with setRingtoneWithPermission.
     */
    private void requestWriteSettingsPermission(int ringtoneOption, int trackIndex) {
        pendingRingtoneType = ringtoneOption;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                       switch (which) {
                           case DialogInterface.BUTTON_POSITIVE: {
                               Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                               // The data URI points the settings screen at this app's own entry.
                               intent.setData(Uri.parse("package:com.mivorio.dev603083.app835271"));
                               startActivityForResult(intent, 50);
                               break;
                           }
                           case DialogInterface.BUTTON_NEGATIVE:
                           default: {
                               pendingRingtoneType = -1;
                               pendingTrackIndex = -1;
                               break;
                           }
                       }
                   }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Plays one list position through the service. It marks the index as current, takes the item
     * from the adapter and hands the service this playlist. The play intent carries the index and,
     * when the cache has a saved position of 0 or more, a SEEK_TO value. Nothing happens when the
     * adapter, the item or the service is missing.
     */
    private void playTrack(int position) {
        // mark that it's playing so it can be highlighted
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheUpdates(true);
            Intent svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            svc.putExtra("com.mivorio.dev603083.app835271.extra.TRACK_INDEX", position);
            AudioCacheService cache = cacheService;
            if (cache != null) {
                int playerProgressMillisecs = cache.getProgress(item.url);
                // A negative progress means no saved position; 0 is still sent so playback starts
                // from the beginning.
                if (playerProgressMillisecs >= 0) {
                    // start at saved position
                    svc.putExtra("com.mivorio.dev603083.app835271.extra.SEEK_TO", playerProgressMillisecs);
                }
            }
            startService(svc);
            // Dropped so that showStatusText looks the view up again.
            trackTitleView = null;
            // After onServiceDisconnected, audioService still holds the old reference while
            // serviceBound is false, so binding with the same intent reconnects;
            // serviceStartRequested prevents a second bind from onStart.
            if (!serviceBound){
                serviceStartRequested = true;
                bindService(svc, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Validates the request and then hands it to SetRingtoneService. The checks run in order:
     * mounted external storage, a loaded playlist, a valid index, an item that is not a live
     * stream, and a telephony radio when the type is a phone ringtone. The item, the playlist
     * folder and the RingtoneManager type go to the service, and each failed check shows its own
     * toast instead.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        boolean externalStorageMounted = isExternalStorageMounted();
        if (externalStorageMounted) {
            Playlist pl = playlist;
            if (pl != null) {
                AudioItem item = pl.isValidIndex(trackIndex) ? pl.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Without a phone radio only the phone ringtone type is refused; notification
                    // and alarm sounds still go ahead.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    String folder = pl.folder;
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev603083.app835271.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev603083.app835271.SetRingtoneService.AUDIO_FOLDER", folder);
                    intent.putExtra("com.mivorio.dev603083.app835271.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display strings and throws
     * IllegalArgumentException for any other value; every caller in this class passes one of the
     * three.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int id;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    /**
     * Lower-cases the type name and appends "_event", giving "podcast_event".
     */
    private static String getAnalyticsEventName() {
        String activityTypeForAnalytics = "Podcast";
        return activityTypeForAnalytics.toLowerCase() + "_event";
    }

    /**
     * Requests a fresh expansion from the playlist manager. A playlist template with this path,
     * manual ordering, repeat off and the episode detail activity becomes the manager's current
     * playlist before the EXPAND request goes out. The request names the four track arrays and the
     * JSON filename and asks for a save afterwards. The refresh progress runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        String action = "com.mivorio.dev603083.app835271.Podcast39961.PlaylistManager.action.EXPAND";
        Intent intent = new Intent(action, null, getApplicationContext(), Podcast39961_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Podcast39961/podcast_playlist_835271_603083_39961";

        expander.ordering = Playlist.Ordering.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;

        expander.detailActivityName = "com.mivorio.dev603083.app835271.Podcast39961_Episode";
        Podcast39961_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev603083.app835271.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast39961_track_files);
        intent.putExtra("com.mivorio.dev603083.app835271.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast39961_track_titles);
        intent.putExtra("com.mivorio.dev603083.app835271.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast39961_track_descriptions);
        intent.putExtra("com.mivorio.dev603083.app835271.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast39961_track_types);

        String filename = "Podcast39961_playlist.json";
        intent.putExtra("com.mivorio.dev603083.app835271.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev603083.app835271.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshProgress();
    }

    /**
     * Creates the adapter the first time, with the playlist and the cache service, and otherwise
     * swaps in the current playlist and, when bound, the cache service; then it restores the saved
     * scroll position. With both a playlist and the service, a pending autoPlayTrack plays only if
     * the service is stopped, or paused on another list. For example, a service paused on this
     * same list keeps its paused position and the autoplay request is dropped. Otherwise
     * autoPlayFirst plays track 0 under the same condition.
     */
    private void refreshPlaylistView() {
        RecyclerView lv = recyclerView;
        if (lv == null) {
            return;
        }
        if (lv.getAdapter() == null) {
            lv.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) lv.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                AudioCacheService cache = cacheService;
                if (cache != null) {
                    adapter.setCacheController(cache);
                }
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            // start playing if already connected
            if (autoPlayTrack >= 0) {
                Playlist p = playlist;
                boolean isCurrentList = p.isSameList(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentList)) {
                    // play if stopped, or if paused on another playlist
                    playTrack(autoPlayTrack);
                }
                // The requested track is consumed whether or not it was played, so a later refresh
                // does not replay it.
                autoPlayTrack = -1;
            }
            else {
                if (!autoPlayFirst) {
                    // This return skips the reset below, which is harmless because autoPlayFirst
                    // is already false here.
                    return;
                }
                Playlist p = playlist;
                boolean isCurrentList = p.isSameList(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentList)) {
                    // play if stopped, or if paused on another playlist
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Returns SEQUENTIAL, as assigned on the first line; expandPlaylist, onCreate and
     * PlaylistManagerReceiver copy this value into the playlists they build.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else {
                AudioService as = audioService;
                if (as != null) {
                    shuffleMode = as.getShuffleMode();
                }
                else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Reads "listIndex" from this activity's private preferences, written by saveListPosition, and
     * scrolls there; the default of 0 means the top.
     */
    private void restoreScrollPosition() {
        int listIndex = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible position, with NO_POSITION (an empty list, or no row fully
     * visible) stored as 0, plus the playlist's player state and current index. commit() writes
     * synchronously before onPause returns.
     */
    private void saveListPosition() {
        LinearLayoutManager llm = layoutManager;
        if (llm != null) {
            int pos = llm.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    Playlist p = playlist;
                    if (p != null) {
                        editor.putString("playerState", p.playerState.name());
                        editor.putInt("currentTrack", p.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Reacts to playback broadcasts only while the service plays this activity's list.
     * STATE_CHANGED redraws every row, POSITION_CHANGED moves the seek bar and time text, and
     * ERROR shows the message in the title view; the other two actions change nothing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev603083.app835271.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev603083.app835271.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev603083.app835271.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter baseAdapter = recyclerView.getAdapter();
                if (baseAdapter != null) {
                    baseAdapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev603083.app835271.broadcast.POSITION_CHANGED".equals(action)) {
                SeekBar bar = seekBar;
                if (bar != null) {
                    // A missing SEEK_POSITION counts as 0 and is shown as a position by
                    // TimeFormatter.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev603083.app835271.extra.SEEK_POSITION", 0);
                    bar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.formatPosition(seekPosition));
                }
            }
            else if ("com.mivorio.dev603083.app835271.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to update
            }
            else if ("com.mivorio.dev603083.app835271.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to update
            }
            else if ("com.mivorio.dev603083.app835271.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev603083.app835271.extra.ERROR_MESSAGE");
                if (error != null) {
                    showStatusText(error);
                }
            }
        }
    }

    /**
     * Polls the service position once per second while it plays. A position of -1 shows "0:00".
     * The callback reposts itself through the seek bar only while isPlaying() is true, and it
     * stops once the service or the seek bar is null, as after onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            AudioService svc = audioService;
            SeekBar bar = seekBar;
            if (svc != null && bar != null) {
                int position = svc.getPosition();
                if (position != -1) {
                    bar.setProgress(position);
                    setTimeText(TimeFormatter.formatPosition(position));
                }
                else {
                    bar.setProgress(position);
                    setTimeText("0:00");
                }

                if (svc.isPlaying()) {
                    bar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Each tick applies the current visibility and then flips the flag, so consecutive ticks
     * alternate between visible and invisible.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                timeCurrentView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * On connect, the service takes this playlist when it has none or an empty one. When it
     * already holds the same list, the activity adopts the service's instance and points the
     * adapter at it. When it holds a different list, the service is left alone. After that the
     * cache sync runs, a pending autoplay starts without the stopped/paused check that
     * refreshPlaylistView applies, and the options menu is rebuilt because goto-current depends on
     * the service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            serviceBound = true;
            Playlist pl = playlist;
            if (pl != null && audioService != null) {
                Playlist svcplaylist = audioService.getPlaylist();
                if (svcplaylist == null || svcplaylist.size() == 0) {
                    // not yet set to current list; set from the one that's initialized now
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setCacheUpdates(true);
                }
                else if (pl.isSameList(svcplaylist)) {
                    // use the service's list, for example if started from a notification
                    playlist = svcplaylist;
                    audioService.playerType = 2;
                    audioService.setCacheUpdates(true);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(svcplaylist);
                    }
                }
                // mark playing or streaming items
                startCacheSync();
                // start playing if already connected
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache service switches to the shared "audio_cache.dat" and preloads this
     * activity's own file. It enables cache updates on the audio service when that service plays
     * this list, hands the cache to the adapter and starts a sync pass; the LOADED broadcast for
     * either file triggers another pass. On disconnect, the adapter loses its cache controller.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.preload("Podcast39961_cache.dat");
            if (audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist())) {
                audioService.setCacheUpdates(true);
            }

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheController(cacheService);
            }
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheAdapterSource = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheController(null);
            }
        }
    };

    /**
     * Background pass that makes each playlist item's cache record agree with the files and the
     * player, and returns whether it changed anything. A kept item whose file is gone, or whose
     * storage is unmounted, loses its kept mark; a DOWNLOADED item becomes kept when its file
     * exists and NONE otherwise. With the audio service present, it also starts queued downloads
     * when online, marks stale PLAYING or STREAMING items STOPPED and gives the current item its
     * live state.
     */
    final class PlaylistCacheSyncTask extends AsyncTask {
        public PlaylistCacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // onStop sets the field to null while this pass may still run, so it is read once.
            final AudioCacheService cacheService = Podcast39961.this.cacheService;

            if (playlist != null && cacheService != null) {
                String state = Environment.getExternalStorageState();
                // A read-only mount counts, because the pass only checks that cached files exist.
                boolean media_mounted = Environment.MEDIA_MOUNTED.equals(state) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                boolean connected = NetworkUtils.isConnected();
                if (audioService != null) {
                    boolean current_list = playlist.isSameList(audioService.getPlaylist());
                    // When the service plays another list, current_list is false, so every
                    // current-item branch below is skipped and the empty item only feeds isSameAs.
                    AudioItem item = current_list ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // Checking isCancelled on every iteration lets cancel(true) from
                    // startCacheSync or onStop end the pass early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem ai = playlist.getItem(i);
                        if (ai != null) {
                            String url = ai.url;
                            boolean this_item_is_current = ai.isSameAs(item);
                            if (cacheService.isCached(url)) {
                                CacheItem c = cacheService.getItem(url);
                                if (c.kept) {
                                    if (!(media_mounted && isCachedFilePresent(c.fileName))) {
                                        // remove the mark if the file is no longer present
                                        cacheService.setKept(url, false);
                                        changed = true;
                                    }
                                }
                                else if (c.state == CacheItem.State.DOWNLOADED) {
                                    if (media_mounted && isCachedFilePresent(c.fileName)) {
                                        cacheService.setKept(url, true);
                                    }
                                    else {
                                        cacheService.setState(url, CacheItem.State.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.State state_to_check = c.state;
                                // Only remote items that are not live streams start downloading;
                                // the second argument to download is false, as in the context-menu
                                // download action.
                                if (connected && state_to_check == CacheItem.State.QUEUED) {
                                    // start queued downloads once connected
                                    if (ai.isRemote() && !ai.type.isLiveStream()) {
                                        cacheService.download(ai.url, false);
                                    }
                                }
                                else if ((state_to_check == CacheItem.State.PLAYING || state_to_check == CacheItem.State.STREAMING)
                                        && (!current_list || !this_item_is_current)) {
                                    // mark as stopped if another file is playing or streaming
                                    cacheService.setState(url, CacheItem.State.STOPPED);
                                    changed = true;
                                }
                            }

                            if (current_list && this_item_is_current) {
                                CacheItem.State state_to_set;
                                // The current item becomes STREAMING or PLAYING while playing and
                                // PAUSED while paused.
                                if (audioService.isPlaying()) {
                                    state_to_set = audioService.isStreaming() ?
                                            CacheItem.State.STREAMING : CacheItem.State.PLAYING;
                                }
                                else if (audioService.isPaused()) {
                                    state_to_set = CacheItem.State.PAUSED;
                                }
                                else {
                                    // A current item whose player is stopped keeps its record and
                                    // does not count as a change.
                                    continue;
                                }
                                cacheService.setState(url, state_to_set);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without the service, only the kept and downloaded file checks run.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem ai = playlist.getItem(i);
                        if (ai != null) {
                            String url = ai.url;
                            if (cacheService.isCached(url)) {
                                CacheItem c = cacheService.getItem(url);
                                if (c.kept) {
                                    if (media_mounted && isCachedFilePresent(c.fileName)) {
                                        // A kept item whose file is still present needs no change.
                                        continue;
                                    }
                                    // remove the mark if the file is no longer present
                                    cacheService.setKept(url, false);
                                }
                                else {
                                    if (c.state != CacheItem.State.DOWNLOADED) {
                                        // Records in any state other than DOWNLOADED are left
                                        // alone when they are not kept.
                                        continue;
                                    }
                                    if (media_mounted && isCachedFilePresent(c.fileName)) {
                                        cacheService.setKept(url, true);
                                    }
                                    else {
                                        cacheService.setState(url, CacheItem.State.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        /**
         * A cancelled pass updates nothing, even if it changed records before it stopped.
         */
        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws only when the pass finished uncancelled and reported a change; doInBackground
         * always returns a boolean, so the cast value is never null.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter baseAdapter = recyclerView.getAdapter();
                if (baseAdapter != null) {
                    baseAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles the transport buttons. Play hands the service this playlist and sends the play
     * action with the current index, or 0 without a playlist. Pause and stop relay their actions.
     * Prev and next go through the service when it plays this list, and otherwise only move the
     * local playlist's cursor and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play: {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;

                        AudioService svc = audioService;
                        Intent intent = new Intent(svc.getPlayAction(), null, this, svc.getClass());
                        // Player type 2 is the same value this class passes in every intent and
                        // sets on the service.
                        intent.putExtra("com.mivorio.dev603083.app835271.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev603083.app835271.extra.PLAYER_TYPE", 2);
                        startService(intent);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        AudioService svc = audioService;
                        Intent intent = new Intent(svc.getPauseAction(), null, this, svc.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        AudioService svc = audioService;
                        Intent intent = new Intent(svc.getStopAction(), null, this, svc.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.prev: {
                    // When the service plays this list, it does the move itself and the return
                    // skips the local update.
                    if (isPlayingPlaylist()) {
                        AudioService svc = audioService;
                        Intent intent = new Intent(svc.getPrevAction(), null, this, svc.getClass());
                        startService(intent);
                        return;
                    }

                    if (playlist != null){
                        playlist.movePrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.next: {
                    if (isPlayingPlaylist()) {
                        AudioService svc = audioService;
                        Intent intent = new Intent(svc.getNextAction(), null, this, svc.getClass());
                        startService(intent);
                        return;
                    }

                    if (playlist != null){
                        // MANUAL marks this as a user-initiated advance on the local list.
                        playlist.moveNext(Playlist.Advance.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode newMode = getShuffleMode() ==
                            Playlist.ShuffleMode.SEQUENTIAL ?
                            Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
                    String msg = newMode == Playlist.ShuffleMode.SHUFFLE ? getString(R.string.audio_shuffle_is_on) : getString(R.string.audio_shuffle_is_off);
                    break;
                }
                case R.id.indicator_repeat: {
                    // The local starts as OFF, so the switch takes the OFF case and a tap selects
                    // ONE_TRACK with its message.
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Shows goto-current only when the service plays this list and the playlist has a current
     * index other than -1. supportInvalidateOptionsMenu in the service connection and the playlist
     * receiver triggers a re-evaluation.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentItem != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                visible = playlist.isSameList(audioService.getPlaylist());
                visible = visible && playlist.getCurrentIndex() != -1;
            }
            gotoCurrentItem.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the menu, then either pins share as an always-visible action with an icon or
     * removes it. The refresh action is kept only when needRefreshAction is set, and a deferred
     * progress start runs now that the item exists. When it is removed, refreshMenuItem becomes
     * null and start/stopRefreshProgress only touch the flag.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                final int showAsAction = MenuItem.SHOW_AS_ACTION_ALWAYS;
                item.setShowAsAction(showAsAction);
                if (item != null) {
                    item.setShowAsAction(showAsAction);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Expandable lists are refreshed on return to the activity: an expanded list is expanded
        // again, and a saved list is reloaded if older than one day.
        if (playlistExpandable) {
            AdLoader.reload();
            // A manager status other than EXPANDED or SAVED triggers no refresh.
            PlaylistStatus status = Podcast39961_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);	// check for an updated/expired file
            }
        }
    }

    /**
     * Saves everything the track-info dialog and the refresh UI need after recreation.
     * trackInfoItem goes in only while a fetch is pending, which onCreate reads as "still
     * fetching". The dialog's scroll offset is read only while it is showing, and the
     * "LastBad7Html" key must match the one read in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up the list, restores dialog and refresh state from the bundle, reads the autoplay
     * index from the intent and then obtains the playlist. It waits on the manager when it is
     * already busy, sends a load request when the list is expandable, and builds the list directly
     * from resources otherwise. It finishes with the volume stream, the content ad and the display
     * rotation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast39961_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // -1 only on the first creation of this instance, so the theme index is resolved once.
        if (activityIndex == -1) {
            activityIndex = ThemeResolver.resolve(this);
        }

        boolean gettingInfo = false;
        if (savedInstanceState != null) {
            gettingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // a saved item means the info was still being fetched
            if (trackInfoItem != null) {
                gettingInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The restored text is shown again in the title view.
                showStatusText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, meaning no autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // load playlist
        autoPlayFirst = false;
        // While the manager is already loading or expanding, no new request is sent; its result is
        // handled by PlaylistManagerReceiver.
        if (Podcast39961_PlaylistManager.isLoadingOrExpanding(this)) {
            // With a saved bundle, the flags were already restored above and are not recomputed.
            if (savedInstanceState == null) {
                // no saved state, so set the playlist flags
                playlistExpandable = Playlist.isExpandable(this);
                // The refresh action is offered exactly when the list is expandable.
                needRefreshAction = playlistExpandable;
            }
            // show that the list is busy updating
            if (Podcast39961_PlaylistManager.isExpanding(this)) {
                // Only expansion shows the refresh progress; a load in progress does not.
                startRefreshProgress();
            }
        }
        else {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // While the track-info dialog is involved, a max age of 0 instead of one day makes
                // any saved file count as current.
                long millisecsUntilExpire = !showingTrackInfo && !gettingInfo ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(millisecsUntilExpire);	// check for an updated/expired file
            }
            else {
                // load from the static track arrays
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Podcast39961/podcast_playlist_835271_603083_39961";
                expander.state = Playlist.PlaylistExpander.ExpanderState.STARTED;

                Resources resources = getResources();
                String[] files = resources.getStringArray(R.array.Podcast39961_track_files);
                String[] titles = resources.getStringArray(R.array.Podcast39961_track_titles);
                String[] descriptions = resources.getStringArray(R.array.Podcast39961_track_descriptions);
                String[] types = resources.getStringArray(R.array.Podcast39961_track_types);
                expander.items = null;
                expander.state = Playlist.PlaylistExpander.ExpanderState.STARTED;
                // Items are built only when all four arrays exist and have equal length; otherwise
                // items stays null. The block still stamps the time and marks the expander
                // FINISHED in both cases. For example, three files with two descriptions gives a
                // null item list.
                fill:
                {
                    if (files != null
                            && titles != null
                            && descriptions != null
                            && types != null
                            && files.length == titles.length
                            && files.length == descriptions.length
                            && files.length == types.length) {
                        expander.items = new ArrayList<AudioItem>(files.length);
                        for (int i = 0, count = files.length; i < count; i++) {
                            if (expander.state == Playlist.PlaylistExpander.ExpanderState.CANCELLED) {
                                break fill;
                            }
                            String uri = files[i];
                            AudioItem.Type type =
                                    AudioItem.Type.valueOf(types[i]);

                            AudioItem.Builder builder = new AudioItem.Builder();
                            builder.url = uri;
                            builder.title = titles[i];
                            builder.description = descriptions[i];
                            builder.type = type;
                            AudioItem item = builder.build();
                            expander.items.add(item);
                        }
                    }
                    expander.timestamp = System.currentTimeMillis();
                    expander.state = Playlist.PlaylistExpander.ExpanderState.FINISHED;
                }
                expander.ordering = Playlist.Ordering.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.detailActivityName = "com.mivorio.dev603083.app835271.Podcast39961_Episode";
                playlist = expander.build();
                // No manager request is sent on this path, so the list is shown directly.
                refreshPlaylistView();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, layout, AdConfig.AdPlacement.CONTENT);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Binds the audio service unless it is bound or a bind is pending. It starts the cache service
     * and then binds it with BIND_IMPORTANT, or, when still bound from before, switches the cache
     * files again. It registers each receiver only while its field is null, and onStop nulls them,
     * so each start registers exactly once.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerPreference = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            Intent intent = new Intent("com.mivorio.dev603083.app835271.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev603083.app835271.extra.PLAYER_TYPE", 2);
            // The START action with player type 2 is used only for binding; playback starts later
            // through playTrack or the play button.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindStarted) {
            cacheBindStarted = true;
            Intent intent = new Intent("com.mivorio.dev603083.app835271.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // Starting the service as well as binding keeps the cache service running after onStop
            // unbinds it.
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound && cacheService != null) {
            cacheService.switchFile("audio_cache.dat");
            cacheService.preload("Podcast39961_cache.dat");
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app835271.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev603083.app835271.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev603083.app835271.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev603083.app835271.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev603083.app835271.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev603083.app835271.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev603083.app835271.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app835271.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev603083.app835271.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev603083.app835271.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev603083.app835271.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev603083.app835271.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app835271.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev603083.app835271.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app835271.Podcast39961.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev603083.app835271.Podcast39961.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev603083.app835271.Podcast39961.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev603083.app835271.Podcast39961.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev603083.app835271.Podcast39961.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * sync pass and releases the audio binding. It detaches the cache from the adapter and asks
     * for the cache to be saved before unbinding it. Then it unregisters all receivers, drops the
     * view references and collapses the refresh progress.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Podcast39961_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind that has not connected yet, or whose service disconnected, is released too.
        if (serviceBound || serviceStartRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheController(null);
        }

        // Called while cacheService still holds the bound service, before it is cleared below; it
        // is null here when the cache never connected.
        AudioCacheService.requestSave(this, cacheService);
        if (cacheBound || cacheBindStarted) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindStarted = false;
            cacheService = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * Cancels a running info fetch and clears the service reference so later callbacks see no
     * service.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles cache broadcasts. STATUS_CHANGE redraws the rows, DELETED toasts only for a URL in
     * this playlist, and LOADED resyncs and redraws only for the two cache files this activity
     * uses. ERROR toasts any non-empty message; the other actions change no UI.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev603083.app835271.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter baseAdapter = recyclerView.getAdapter();
                if (baseAdapter != null) {
                    baseAdapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev603083.app835271.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev603083.app835271.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev603083.app835271.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOf(fromUri);
                }
            }
            else if ("com.mivorio.dev603083.app835271.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev603083.app835271.extra.FROM_URI");
                if (fromUri != null &&
                        fromUri.length() > 0 &&
                        playlist != null &&
                        playlist.indexOf(fromUri) != -1) {
                    // show deleted message
                    Toast.makeText(Podcast39961.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG)
                            .show();
                }
            }
            else if ("com.mivorio.dev603083.app835271.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev603083.app835271.extra.FILENAME");
                // Cache files loaded for other screens are ignored.
                if (filename != null &&
                        (filename.equals("audio_cache.dat") ||
                                filename.equals("Podcast39961_cache.dat"))) {
                    startCacheSync();
                    RecyclerView.Adapter baseAdapter = recyclerView.getAdapter();
                    if (baseAdapter != null) {
                        baseAdapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("com.mivorio.dev603083.app835271.AudioCache.broadcast.CANCELLED".equals(action)) {
                // nothing to update
            }
            else if ("com.mivorio.dev603083.app835271.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev603083.app835271.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    // show non-fatal error message
                    Toast.makeText(Podcast39961.this, errorMessage, Toast.LENGTH_LONG)
                            .show();
                }
            }
        }
    }

    /**
     * Registered in onStart for RINGTONE_SET and ERROR; onReceive only inspects the action and
     * changes no UI.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev603083.app835271.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev603083.app835271.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist manager results. A loaded or expanded list replaces the current one with
     * repeat off and the current shuffle mode, is synced with the service and redrawn, and when
     * needRestart holds it becomes the service's list. A loaded list is also saved again.
     * NOT_LOADED starts an expansion, and an ERROR with status ERROR_EXPANDING stops the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev603083.app835271.Podcast39961.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // True when the service exists and either has no list or holds the same list as
                // the old one; it is computed before the playlist is replaced. For example, a
                // service playing a different podcast's list gives false and is left alone.
                boolean needRestart = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameList(playlist));
                Playlist.RepeatMode repeat_mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist loadedPlaylist = Podcast39961_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat_mode;
                    playlist.shuffleMode = shuffle;
                    syncWithService(playlist);
                    refreshPlaylistView();
                    // The list that was just loaded is written back through the manager's SAVE
                    // request.
                    savePlaylist();
                    if (needRestart) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.mivorio.dev603083.app835271.Podcast39961.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file, the list is rebuilt from the track arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev603083.app835271.Podcast39961.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean needRestart = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameList(playlist));
                Playlist.RepeatMode repeat_mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist loadedPlaylist = Podcast39961_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat_mode;
                    playlist.shuffleMode = shuffle;
                    syncWithService(playlist);
                    refreshPlaylistView();
                    if (needRestart) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Ends the progress started by expandPlaylist, whether or not a list arrived.
                stopRefreshProgress();
            }
            else if ("com.mivorio.dev603083.app835271.Podcast39961.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // ignore
            }
            else if ("com.mivorio.dev603083.app835271.Podcast39961.PlaylistManager.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev603083.app835271.PlaylistManager.extra.STATUS");
                if (error != null) {
                    // valueOf throws IllegalArgumentException when STATUS is not the exact name of
                    // a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshProgress();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }

        // keeps the current track position in sync with the audio service's list
        private void syncWithService(Playlist newPlaylist) {
            // Both callers assign playlist before calling, so local and newPlaylist are the same
            // object here. When the service holds a list that differs field by field but is the
            // same list, the current index is carried over from the service, the new list takes
            // the service's playback state, and the service receives the new list. A different
            // list returns early and leaves the service untouched.
            AudioService svc = audioService;
            if (svc != null && newPlaylist != null) {
                Playlist current = svc.getPlaylist();
                if (current != null) {
                    Playlist.initDefaults();
                    Playlist local = playlist;
                    boolean identical = true;
                    if (local != current) {
                        identical = local != null &&
                                ObjectUtils.equal(current.title, local.title) &&
                                ObjectUtils.equal(current.id, local.id) &&
                                ObjectUtils.equal(current.description, local.description) &&
                                ObjectUtils.equal(current.folder, local.folder) &&
                                ObjectUtils.equal(current.shuffleMode, local.shuffleMode) &&
                                ObjectUtils.equal(current.ordering, local.ordering) &&
                                ObjectUtils.equal(current.repeatMode, local.repeatMode) &&
                                ObjectUtils.equal(current.updated, local.updated) &&
                                ObjectUtils.equal(current.items, local.items) &&
                                current.getCurrentIndex() == local.getCurrentIndex() &&
                                ObjectUtils.equal(current.name, local.name);
                    }

                    if (!identical) {
                        if (!current.isSameList(newPlaylist)) {
                            return;
                        }
                        int currentPosition = current.getCurrentIndex();
                        // The index is re-derived when the service's list has no current index or
                        // its item there differs from the service's current item. It searches
                        // newPlaylist first with equals and then by URL. For example, the service
                        // plays an item that sits at index 2 of the new list, so the index becomes
                        // 2.
                        if (currentPosition == -1 ||
                                !AudioItem.areSame(current.getItem(currentPosition), svc.getCurrentItem())) {
                            // sync based on the audio service's current item
                            AudioItem currentTrack = svc.getCurrentItem();
                            currentPosition = -1;
                            if (currentTrack != null) {
                                if (newPlaylist.items != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (currentTrack.equals(newPlaylist.items.get(i))) {
                                            currentPosition = i;
                                            break;
                                        }
                                    }
                                }
                                if (currentPosition == -1) {
                                    currentPosition = newPlaylist.indexOf(currentTrack.url);
                                }
                            }
                        }

                        if (newPlaylist.isValidIndex(currentPosition)) {
                            // only set current track's play status if it is in range
                            newPlaylist.setCurrentIndex(currentPosition);
                        }
                    }
                    newPlaylist.playerState = svc.getPlaybackState();
                }

                // Also reached when the service had no list yet, so it always ends up holding the
                // new one.
                svc.setPlaylist(newPlaylist);
                svc.playerType = 2;
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        // This list screen is not a detail screen.
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Parent reachability is delegated to the shared helper with the "material" argument.
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent activities come from an array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // Used with GoogleAnalytics
    @Override
    protected String getActivityTypeForAnalytics() {
        // Constant type name, the same word that getAnalyticsEventName lower-cases.
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast39961_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the content ad into the same layout that onCreate uses.
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, layout, AdConfig.AdPlacement.CONTENT);
    }

    // Handle taps on the list
    @Override
    public void openEpisode(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        Intent intent = new Intent(Podcast39961.this, Podcast39961_Episode.class);
        // Clear top so we don't have a bunch of Episode objects on the activity stack
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The episode screen gets the index as an extra; the playlist goes into the manager's
        // current-playlist slot before the activity starts.
        intent.putExtra("TRACK_INDEX", position);

        Podcast39961_PlaylistManager.setCurrentPlaylist(playlist);
        // The start goes through AdLoader with an ActivityStarter that wraps the intent.
        AdLoader.startWithAd(this, new ActivityStarter(this, intent));
    }

    // Long-tap a list item to show context menu options
    @Override
    public void populateContextMenu(ContextMenu menu, int menuPosition) {
        // Each menu item's id is the list position and its group is the action, which
        // onContextItemSelected decodes. Remote, non-stream, not-downloaded items get download,
        // cancel, stream, pause, stop and rewind entries based on cache state. Other items get
        // play, pause, stop, rewind and delete based on the playlist's player state. Without a
        // bound cache only the header and share appear; an invalid position adds nothing.
        Playlist p = playlist;
        if (p == null || !p.isValidIndex(menuPosition)) {
            return;
        }
        AudioItem item = p.getItem(menuPosition);

        if (item != null) {
            menu.setHeaderTitle(item.title);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        AudioCacheService cache = cacheService;
        if (cache != null) {

            // if media is remote and not downloaded, show the download menu options
            if (item != null && item.isRemote() && !item.isStream() &&
                    !cache.isDownloaded(item.url)) {
                if (downloadEnabled) {
                    // if the item can be queued, add the download options
                    CacheItem.State queueState = cache.getState(item.url);
                    // An item that is queued, downloading, downloaded or playing offers no new
                    // download. For example, a QUEUED episode shows no download entries but still
                    // offers stream.
                    boolean canQueue = queueState != CacheItem.State.QUEUED && queueState != CacheItem.State.DOWNLOADING
                            && queueState != CacheItem.State.DOWNLOADED && queueState != CacheItem.State.PLAYING;
                    if (canQueue) {
                        // Download-and-play is left out while the item is streaming; plain
                        // download stays.
                        if (cache.getState(item.url) != CacheItem.State.STREAMING) {
                            menu.add(11, menuPosition, 0, R.string.audio_context_menu_download_and_play);
                        }

                        menu.add(12, menuPosition, 0, R.string.audio_context_menu_download);
                    }
                }

                // if it is downloading, add a Cancel option
                boolean isDownloading = cache.getState(item.url) == CacheItem.State.DOWNLOADING;
                if (isDownloading) {
                    menu.add(13, menuPosition, 0, R.string.audio_context_menu_cancel_download);
                }

                // if it can be streamed, add the stream option
                CacheItem.State streamState = cache.getState(item.url);
                // Streaming is offered unless the item is already streaming, downloading,
                // downloaded or playing.
                boolean canStream = streamState != CacheItem.State.STREAMING && streamState != CacheItem.State.DOWNLOADING
                        && streamState != CacheItem.State.DOWNLOADED && streamState != CacheItem.State.PLAYING;
                if (canStream) {
                    menu.add(14, menuPosition, 0, R.string.audio_context_menu_stream);
                }

                // Current means the service plays this same list and this position is its current
                // index.
                boolean is_current = audioService != null && p.isSameList(audioService.getPlaylist()) && p.isCurrentIndex(menuPosition);
                if (is_current && audioService.isPlaying()) {
                    menu.add(16, menuPosition, 0, R.string.audio_context_menu_pause);
                }
                if (is_current && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(17, menuPosition, 0, R.string.audio_context_menu_stop);
                    // Rewind appears only when the live position is past 0.
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(18, menuPosition, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else {
                    // show rewind if last position is not zero
                    if (cache.getProgress(item.url) > 0) {
                        menu.add(18, menuPosition, 0, R.string.audio_context_menu_rewind);
                    }
                }
            }
            else {
                boolean is_current = audioService != null && p.isSameList(audioService.getPlaylist()) && p.isCurrentIndex(menuPosition);
                // The state comes from the playlist, which syncWithService and saveListPosition
                // keep aligned with the service.
                AudioService.PlaybackState state = p.playerState;

                // Play stays available except on the current row while it plays.
                if (!is_current || state != AudioService.PlaybackState.Playing) {
                    menu.add(15, menuPosition, 0, R.string.audio_context_menu_play);
                }
                if (is_current) {
                    // Preparing counts as playing for the pause entry.
                    if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                        menu.add(16, menuPosition, 0, R.string.audio_context_menu_pause);
                    }
                    if (state != AudioService.PlaybackState.Stopped) {
                        menu.add(17, menuPosition, 0, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(18, menuPosition, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else {
                    // show rewind if last position is not zero
                    if (cache.getProgress(item.url) > 0) {
                        menu.add(18, menuPosition, 0, R.string.audio_context_menu_rewind);
                    }
                }
                if (item != null) {
                    if (cache.isDownloaded(item.url)) {
                        menu.add(19, menuPosition, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
        }
        if (shareEnabled) {
            menu.add(4, menuPosition, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id carries the list position set in populateContextMenu, and -1 marks entries
        // not created there.
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Group 6 stores the item and shows progress dialog 3; onPrepareDialog for that dialog
        // starts the fetch.
        if (groupId == 6) {
            // track info
            if (playlist != null) {
                AudioItem track = playlist.getItem(position);
                if (track != null) {
                    trackInfoItem = track;
                    showDialog(3 /*GET_TRACK_INFO_DIALOG*/);
                }
            }
            return true;
        }
        AudioService svc = audioService;
        switch (groupId) {
            case 1: {
                // Ringtone groups first require system write-settings access, then the storage
                // permission inside setRingtoneWithPermission.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    }
                    else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            }

            case 2: {
                if (notificationSoundAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    }
                    else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            }

            case 3: {
                if (alarmSoundAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    }
                    else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            }

            case 4: {
                boolean allow = shareEnabled;
                if (allow) {
                    Intent shareIntent = null;
                    Playlist p = playlist;
                    if (p != null) {
                        AudioItem item = p.getItem(position);
                        if (item != null) {
                            String shareText = describeTrack(item);
                            // A zero-length text falls back to "listening to" with the theme name.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, ThemeResolver.getName(this, activityIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }

            case 11: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        // A fresh request code keeps this autoplay intent distinct from other
                        // pending play intents.
                        int requestCode = RequestCodeGenerator.next();
                        String eventName = item.title;
                        PendingIntent autoplayIntent = createPlayPendingIntent(this, playlist, position, eventName, requestCode);
                        if (autoplayIntent != null) {
                            AudioCacheService cache = cacheService;
                            // When the cache service is bound it downloads directly; otherwise a
                            // DOWNLOAD intent with the URL, autoplay set and the play intent
                            // starts the cache service.
                            if (cache != null) {
                                cache.startDownload(item.url, false, true, autoplayIntent);
                            }
                            else {
                                Intent svc_intent = new Intent("com.mivorio.dev603083.app835271.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                String fromUri = item.url;

                                svc_intent.putExtra("com.mivorio.dev603083.app835271.extra.FROM_URI", fromUri);
                                svc_intent.putExtra("com.mivorio.dev603083.app835271.extra.AUTOPLAY", true);
                                svc_intent.putExtra("com.mivorio.dev603083.app835271.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(svc_intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
                break;
            }
            case 12: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        AudioCacheService cache = cacheService;
                        // An unbound cache receives a DOWNLOAD intent with autoplay off; a bound
                        // one downloads directly.
                        if (cache == null) {
                            Intent svc_intent = new Intent("com.mivorio.dev603083.app835271.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                            String fromUri = item.url;

                            svc_intent.putExtra("com.mivorio.dev603083.app835271.extra.FROM_URI", fromUri);
                            svc_intent.putExtra("com.mivorio.dev603083.app835271.extra.AUTOPLAY", false);
                            startService(svc_intent);
                        }
                        else {
                            cache.download(item.url, false);
                        }
                    }
                }
                break;
            }
            case 13: {
                if (playlist != null) {
                    AudioCacheService cache = cacheService;
                    if (cache != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            cache.cancelDownload(item.url);
                        }
                    }
                }
                break;
            }

            case 14:
            // Stream and play both go through playTrack, which resumes from the saved cache
            // position.
            case 15: {
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // Pause and stop act only on the current row of the list the service is playing.
                boolean is_current = svc != null && playlist != null && playlist.isSameList(svc.getPlaylist()) && playlist.isCurrentIndex(position);
                if (is_current) {
                    svc.playerType = 2;
                    svc.setCacheUpdates(true);
                    Intent svc_intent = new Intent(svc.getPauseAction(), null, this, svc.getClass());
                    startService(svc_intent);
                }
                break;
            }
            case 17: {
                boolean is_current = svc != null && playlist != null && playlist.isSameList(svc.getPlaylist()) && playlist.isCurrentIndex(position);
                if (is_current) {
                    svc.playerType = 2;
                    svc.setCacheUpdates(true);
                    Intent svc_intent = new Intent(svc.getStopAction(), null, this, svc.getClass());
                    startService(svc_intent);
                }
                break;
            }
            case 18: {
                if (svc != null && playlist != null) {
                    boolean changed = false;
                    // The current row seeks to 0 in the service; in either case the cache records
                    // 0 for the URL through setSize, and the rows are redrawn only after a change.
                    boolean is_current = playlist.isSameList(svc.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (is_current) {
                        svc.playerType = 2;
                        svc.setCacheUpdates(true);
                        svc.seekTo(0);
                        AudioCacheService cache = cacheService;
                        if (cache != null) {
                            cache.setSize(playlist.getUrl(position), 0);
                        }
                        changed = true;
                    }
                    else {
                        AudioCacheService cache = cacheService;
                        if (cache != null) {
                            cache.setSize(playlist.getUrl(position), 0);
                            changed = true;
                        }
                    }
                    if (changed) {
                        RecyclerView.Adapter baseAdapter = recyclerView.getAdapter();
                        if (baseAdapter != null) {
                            baseAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        AudioCacheService cache = cacheService;
                        // Deleting goes through a DELETE intent when the cache is unbound, or
                        // straight to deleteCachedFile when bound.
                        if (cache == null) {
                            Intent svc_intent = new Intent("com.mivorio.dev603083.app835271.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);

                            String fromUri = item.url;

                            svc_intent.putExtra("com.mivorio.dev603083.app835271.extra.FROM_URI", fromUri);
                            startService(svc_intent);
                        }
                        else {
                            String fromUri = item.url;
                            cache.deleteCachedFile(fromUri);
                        }
                    }
                }
                break;
            }

            default: {
                return super.onContextItemSelected(menuItem);
            }
        }

        // Every handled group ends here and consumes the selection.
        return true;
    }

    // Main menu click handler
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Actions either complete in place or set intent, which is started after the switch.
        // handled is false for items left to the superclass: the shuffle entries, repeat entries
        // without a playlist, and unknown ids.
        boolean handled = true;
        Intent intent = null;
        switch (item.getItemId()) {
        case R.id.refresh: {
            // The scroll position is stored first so refreshPlaylistView can restore it after the
            // expansion.
            saveListPosition();

            expandPlaylist();

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;
        }
        case R.id.preferences: {
            intent = new Intent(this, PodcastPreferences.class);
            break;
        }
        case R.id.goto_current_track: {
            Playlist list = playlist;
            int currentTrack = -1;
            boolean is_current = false;
            if (list != null && audioService != null) {
                is_current = list.isSameList(audioService.getPlaylist());
                currentTrack = list.getCurrentIndex();
                // Goto-current needs the service to play this list and a current index other than
                // -1, the same rule as onPrepareOptionsMenu.
                is_current = is_current && currentTrack != -1;
            }
            if (is_current) {
                intent = new Intent(this, Podcast39961_Episode.class);

                // Clear top so we don't have a bunch of Episode objects on the activity stack
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                intent.putExtra("TRACK_INDEX", currentTrack);
                Podcast39961_PlaylistManager.setCurrentPlaylist(playlist);
            }
            else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            break;
        }
        case R.id.shuffle_mode_off: {
            Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
            handled = false;
            break;
        }
        case R.id.shuffle_mode_on: {
            Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
            handled = false;
            break;
        }
        case R.id.repeat_mode_all: {
            if (playlist != null) {
                Playlist.RepeatMode newMode = Playlist.RepeatMode.ALL_TRACKS;
                // Menu-driven repeat changes pass no text, so setRepeatMode shows no toast.
                setRepeatMode(newMode, null);
            }
            else {
                handled = false;
            }
            break;
        }
        case R.id.repeat_mode_single: {
            if (playlist != null) {
                Playlist.RepeatMode newMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(newMode, null);
            }
            else {
                handled = false;
            }
            break;
        }
        case R.id.repeat_mode_off: {
            if (playlist != null) {
                Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
                setRepeatMode(newMode, null);
            }
            else {
                handled = false;
            }
            break;
        }
        case R.id.stop: {
            if (audioService != null) {
                AudioService svc = audioService;
                Intent svc_intent = new Intent(svc.getStopAction(), null, this, svc.getClass());
                startService(svc_intent);
            }
            break;
        }
        case R.id.share: {
            String shareText = "";
            AudioService svc = audioService;
            // While the service is active, the text is the now-playing text (unless it equals the
            // no_track string) followed by a space and the current item's URL; otherwise
            // describeTrack formats the playlist's current item.
            if (svc != null && svc.isActive()) {
                String nowPlayingText = svc.getNowPlayingText();
                if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, nowPlayingText);
                }
                AudioItem currentAudioItem = svc.getCurrentItem();
                if (currentAudioItem != null) {
                    if (shareText.length() > 0) {
                        shareText += ' ';
                    }
                    shareText += currentAudioItem.url;
                }
            }
            else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = describeTrack(currentItem);
                }
            }
            if (shareText.length() == 0) {
                // An empty result falls back to "listening to" with the theme name.
                shareText = getString(R.string.listening_to, ThemeResolver.getName(this, activityIndex));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);
            break;
        }
        default: {
            handled = false;
            break;
        }
        }	// end of switch
        if (intent != null) {	// start another activity
            startActivity(intent);
            handled = true;
        }
        // The superclass is consulted only for items this switch did not handle.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes 1 to 3 are the ringtone options used as request codes. An empty grantResults
        // array, as from an interrupted request, counts as denied, and the pending request is
        // cleared after every result.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int bodyHighlightSwatch) {
        // -1 means no swatch, and the previous value is kept.
        if (toolbarSwatch != -1) {
            this.toolbarSwatch = toolbarSwatch;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving here means the list position survives both configuration changes and leaving the
        // screen.
        saveListPosition();

        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 fills the info view. The title falls back to track_has_no_title, and each
        // optional row (its heading, divider line and text) is shown only for a non-empty value
        // and hidden with GONE otherwise, so no empty headings remain.
        if (id == 2 /* SHOW_TRACK_INFO_DIALOG */) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String text = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                    titleText.setText(text);
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                boolean hasArtist = trackInfoArtist != null && trackInfoArtist.length() > 0;
                if (hasArtist) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                boolean hasAlbum = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
                if (hasAlbum) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                boolean hasYear = trackInfoYear != null && trackInfoYear.length() > 0;
                if (hasYear) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                boolean hasShoutcast = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
                if (hasShoutcast) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                boolean hasDescription = trackInfoDescription != null && trackInfoDescription.length() > 0;
                if (hasDescription) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new description text has
                            // been applied, using the saved or reset offset.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3 /* GET_TRACK_INFO_DIALOG */) {
            // Dialog 3 starts the fetch that fits the item. A live stream uses a Shoutcast fetch,
            // unless its URL failed before, in which case the dialog shows without metadata. An
            // asset reads the file descriptor from the app's assets, and anything else uses a
            // remote fetch. With no item, the dialog is removed and a toast is posted.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (hasNewBadHtml(item.url)) {
                        trackInfoItem = item;
                        TrackInfoTask.TrackInfoListener infoListener = new TrackInfoTask.TrackInfoListener() {
                            @Override
                            public void trackInfoRetrieved(ShoutcastMetadata info, String url) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void trackInfoCancelled(String url, int httpResponse) {
                                removeDialog(3 /* GET_TRACK_INFO_DIALOG */);
                                // The failed URL is remembered, so the next request for it skips
                                // the fetch.
                                lastBadHtml = url;
                            }
                        };
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(infoListener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.url});
                        return;
                    }
                    showTrackInfo(item, ShoutcastMetadata.none());
                    return;
                }
                trackInfoItem = item;
                TrackInfoTask.TrackInfoListener infoListener = new TrackInfoTask.TrackInfoListener() {
                    @Override
                    public void trackInfoRetrieved(ShoutcastMetadata info, String url) {
                        showTrackInfo(item, info);
                    }

                    @Override
                    public void trackInfoCancelled(String url, int httpResponse) {
                        removeDialog(3 /* GET_TRACK_INFO_DIALOG */);
                    }
                };
                if (item.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(infoListener);
                    trackInfoTask = assetTask;
                    try {
                        String filePath = item.url;
                        String folder = playlist.folder;
                        // The folder and file are joined with "/" when the folder is non-empty;
                        // for example, folder "a" and file "b.mp3" give "a/b.mp3".
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + filePath : filePath;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        // When the asset cannot be opened, the fetch state is cleared and the
                        // dialog shows the plain title with no metadata.
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, null);
                                }
                            });
                        }
                    }
                    return;
                }
                RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(infoListener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.url});
                return;
            }
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3 /* GET_TRACK_INFO_DIALOG */);
                        Toast.makeText(Podcast39961.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {

        // Dialog 2 inflates the info view into trackInfoView for onPrepareDialog, and its OK
        // button and cancel both clear showingTrackInfo. Dialog 3 is an indeterminate progress
        // dialog; cancelling it cancels the fetch and removes the dialog, so the next
        // showDialog(3) builds a fresh one.
        Dialog dlg = null;
        ProgressDialog progressDialog = null;
        switch (id)	{
        case 2 /* SHOW_TRACK_INFO_DIALOG */: {
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            final AlertDialog infoDlg = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

            dlg = infoDlg;
            break;
        }

        case 3 /* GET_TRACK_INFO_DIALOG */: {
            progressDialog = new ProgressDialog(this);
            dlg = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(3 /*GET_TRACK_INFO_DIALOG*/);
                    }
                }
            });
            break;
        }
        default: {
            dlg = super.onCreateDialog(id);
            break;
        }
        }
        return dlg;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean canWriteSettings() {
        // Before API 23 there is no separate write-settings grant, so access is assumed; from API
        // 23 Settings.System.canWrite decides.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? true : Settings.System.canWrite(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Request code 50 comes from requestWriteSettingsPermission. When access was granted and
        // both pending values are set, the flow continues to the storage permission step;
        // otherwise the pending request is dropped.
        switch (requestCode) {
            case 50: {
                boolean ok = canWriteSettings();

                if (ok) {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                    }
                }
                else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    private boolean hasTelephony() {
        // Defaults to true when no TelephonyManager is available; PHONE_TYPE_NONE means no phone
        // radio.
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            hasTelephony = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasTelephony;
    }

    private static boolean isExternalStorageMounted() {
        // Only a writable mount passes; unlike the sync task, a read-only mount counts as
        // unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void startRefreshProgress() {
        // Expands the refresh action view when the menu item exists; otherwise the flag makes
        // onCreateOptionsMenu start it later.
        if (refreshMenuItem != null) {
            androidx.core.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            // the menu item isn't ready yet; start when the menu is created
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshProgress() {
        // Also clears the deferred flag, so a menu created later does not start the progress.
        if (refreshMenuItem != null) {
            androidx.core.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void savePlaylist() {
        // The list is published to the manager's current-playlist slot and then a SAVE request for
        // the JSON file is sent; PLAYLIST_SAVED is ignored by the receiver.
        Intent intent = new Intent("com.mivorio.dev603083.app835271.Podcast39961.PlaylistManager.action.SAVE", null, Podcast39961.this, Podcast39961_PlaylistManager.class);
        String filename = "Podcast39961_playlist.json";
        intent.putExtra("com.mivorio.dev603083.app835271.PlaylistManager.extra.FILENAME", filename);
        Playlist listToSave = playlist;
        Podcast39961_PlaylistManager.setCurrentPlaylist(listToSave);
        startService(intent);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String modeText) {
        // Applies the mode to the service and the playlist and persists it as "REPEAT_MODE" with a
        // synchronous commit. A non-empty text then goes into the single reused toast, replacing
        // any earlier message.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        final SharedPreferences settings = getSharedPreferences("com.mivorio.dev603083.app835271.SoundBoardActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (modeText != null && modeText.length() > 0) {
            if (modeText != null && modeText.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(modeText);
                    toast.show();
                }
            }
        }
    }
}
