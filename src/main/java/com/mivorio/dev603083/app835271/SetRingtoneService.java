/*
 * Handles each request on the IntentService worker thread. It reads the episode, the asset folder
 * and the ringtone type from the extras, then opens the audio from the first source that matches.
 * It adds a MediaStore audio row flagged for that type, copies the bytes into it and makes it the
 * system default for the type. The outcome goes out as a local broadcast whose action is the class
 * prefix followed by RINGTONE_SET or ERROR.
 */
package com.mivorio.dev603083.app835271;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Puts an episode's audio (an asset, a downloaded file or its URL) into the shared ringtones,
 * notification sounds or alarms, and makes it that default.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev603083.app835271.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without the extra this defaults to a ringtone. For any of the three RingtoneManager
        // types, exactly one of the IS_ flags below is true.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "RINGTONE_SET";
        try (InputStream in = open(item, folder)) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, item.title);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            try (OutputStream out = getContentResolver().openOutputStream(sound)) {
                byte[] buffer = new byte[64 * 1024];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, read);
                }
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
        } catch (Exception e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent(PREFIX + result);
        // The default category is set so that the broadcast matches receiver filters that list it.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Tries the sources in order. First comes an asset, under the folder when one is given, so
     * folder "Podcast" with URL "ep.mp3" opens "Podcast/ep.mp3". Then a local file path, then the
     * file kept by the audio_cache.dat cache when that cache reports the URL as downloaded, and
     * otherwise an HTTP connection to the URL. The caller closes the returned stream.
     */
    private InputStream open(AudioItem item, String folder) throws Exception {
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        if (item.isAsset()) {
            return getAssets().open(folder == null || folder.isEmpty() ? item.url : folder + "/" + item.url);
        } else if (item.isLocalFile()) {
            return new FileInputStream(item.url);
        } else if (cache != null && cache.isDownloaded(item.url)) {
            return new FileInputStream(cache.getFilePath(item.url));
        }
        return HttpDownloads.openConnection(item.url, "audio/*", null, 30000, 60000).getInputStream();
    }
}
