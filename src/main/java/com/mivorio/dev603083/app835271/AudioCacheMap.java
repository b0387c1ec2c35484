/*
 * Every setter finds or creates the entry for a URL through obtain, changes it under the lock and
 * then calls trim, so the capacity holds after each change while file deletion starts outside the
 * lock. Lookups through get also count as use and move an entry to the newest end. read rebuilds a
 * map from the JSON array that write produces, entry by entry in stored order, so the
 * least-recently-used order survives a save and load; each entry's file name is derived from its
 * path rather than stored.
 */
package com.mivorio.dev603083.app835271;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;

/**
 * The audio cache's index: one CacheItem per episode URL, least recently used first. Past its
 * capacity the oldest entry goes and its downloaded file is deleted. Changed on the main thread
 * and read by the saver's worker thread, so every access holds the map's lock; the listeners are
 * called outside it.
 */
public class AudioCacheMap {
    /**
     * Capacity 0 makes trim drop every entry as soon as it is added, so this map stays empty
     * whatever is set on it.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
    public volatile AudioCacheController.StatusListener statusListener;
    public volatile DeleteListener deleteListener;
    private final int capacity;
    /**
     * The true flag selects access order: get and put move an entry to the end, so iteration
     * starts at the least recently touched URL.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    public interface DeleteListener {
        void onDeleteResult(String filename, String path, boolean success);
    }

    public synchronized boolean isCached(String uri) {
        // containsKey is not an access, so this check leaves the order unchanged, unlike the
        // getters that call get.
        return items.containsKey(uri);
    }

    public synchronized boolean isDownloaded(String uri) {
        CacheItem item = items.get(uri);
        // A path without the kept flag, or the flag without a path, counts as not downloaded.
        return item != null && item.kept && item.path != null;
    }

    public synchronized CacheItem.State getState(String uri) {
        CacheItem item = items.get(uri);
        return item == null ? CacheItem.State.NONE : item.state;
    }

    public void setState(String uri, CacheItem.State state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(uri);
            // Computed under the lock so the listener fires only on a real change; setting the
            // same state twice notifies once.
            changed = item.state != state;
            item.state = state;
        }
        // Read once into a local so a concurrent reset to null cannot slip between the check and
        // the call, which runs outside the lock.
        AudioCacheController.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(uri, state);
        }
        // A new URL may push the map past capacity, so the oldest entry can be dropped here.
        trim();
    }

    public void setKept(String uri, boolean kept) {
        synchronized (this) {
            obtain(uri).kept = kept;
        }
        trim();
    }

    public synchronized String getFilePath(String uri) {
        CacheItem item = items.get(uri);
        return item == null ? null : item.path;
    }

    public synchronized String getFileName(String uri) {
        CacheItem item = items.get(uri);
        return item == null ? null : item.fileName;
    }

    /** The download folder, in the app's external files. */
    public String getDirectory() {
        return MivorioApplication.context.getExternalFilesDir(Environment.DIRECTORY_PODCASTS).getAbsolutePath();
    }

    /** A new file path in the download folder that no other download has. */
    public String createTempPath(String uri) {
        // The random prefix keeps two downloads of the same URL, or of URLs that guess the same
        // name, from sharing a file.
        return new File(getDirectory(), UUID.randomUUID() + "-" + URLUtil.guessFileName(uri, null, null)).getAbsolutePath();
    }

    public void setPath(String uri, String path) {
        synchronized (this) {
            CacheItem item = obtain(uri);
            item.path = path;
            // The name is the path's last segment, so "/dir/x-ep.mp3" gives "x-ep.mp3"; clearing
            // the path clears the name too.
            item.fileName = path == null ? null : new File(path).getName();
        }
        trim();
    }

    /** Keeps the playback position, in milliseconds. */
    public void setSize(String uri, int millis) {
        synchronized (this) {
            obtain(uri).position = millis;
        }
        trim();
    }

    public void setSizeAndState(String uri, int millis, CacheItem.State state) {
        // Two separate lock sections: a reader can see the new position with the old state in
        // between, and the state listener fires only after both.
        setSize(uri, millis);
        setState(uri, state);
    }

    public synchronized int getProgress(String uri) {
        CacheItem item = items.get(uri);
        // -1 marks a URL with no entry, apart from any position stored.
        return item == null ? -1 : item.position;
    }

    /** A copy of the entry, or an empty one. */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item == null ? CacheItem.empty() : item.copy();
    }

    /** Copies the other map's entries in; an entry in both takes the other's. */
    public void mergeFrom(AudioCacheMap other) {
        // The other map is copied under its own lock, then inserted under this one; the two locks
        // are never held together, so two maps merging into each other cannot deadlock.
        List<CacheItem> copies = new ArrayList<>();
        synchronized (other) {
            for (CacheItem item : other.items.values()) {
                copies.add(item.copy());
            }
        }
        synchronized (this) {
            for (CacheItem item : copies) {
                // An existing key is replaced and moved to the newest end, so the other map's
                // entries end up newer than this map's and trim drops this map's old entries
                // first.
                items.put(item.url, item);
            }
        }
        trim();
    }

    /**
     * Callers hold the lock, except read, whose map no other thread sees yet; a new entry goes to
     * the newest end.
     */
    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = CacheItem.empty();
            item.url = uri;
            items.put(uri, item);
        }
        return item;
    }

    /** Drops the least recently used entries past the capacity, with their downloaded files. */
    private void trim() {
        List<CacheItem> dropped = new ArrayList<>();
        synchronized (this) {
            Iterator<CacheItem> oldest = items.values().iterator();
            // With capacity 2 and entries A, B, C in that order, one pass removes A through the
            // iterator and stops at size 2.
            while (items.size() > capacity) {
                dropped.add(oldest.next());
                oldest.remove();
            }
        }
        for (final CacheItem item : dropped) {
            // Only entries with a downloaded file start a delete; others simply leave the index.
            if (item.kept && item.path != null) {
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onResult(boolean success) {
                        // The listener is read when the delete finishes, not when it starts, so
                        // one set in between still hears the result.
                        DeleteListener listener = deleteListener;
                        if (listener != null) {
                            listener.onDeleteResult(item.url, item.path, success);
                        }
                    }
                }).execute(item.path);
            }
        }
    }

    /** Reads a cache file from the app's private files; FileNotFoundException when there is none. */
    static AudioCacheMap read(Context context, String filename, int capacity) throws IOException, JSONException {
        // With no delete listener, files of entries trimmed during the load are deleted without
        // notification.
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        try (InputStream in = context.openFileInput(filename)) {
            // The "\\A" delimiter makes next() return the whole stream as one token; an empty file
            // makes it throw NoSuchElementException.
            JSONArray entries = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                CacheItem item = map.obtain(entry.getString("url"));
                // An unknown state name throws IllegalArgumentException and fails the whole read.
                item.state = CacheItem.State.valueOf(entry.getString("state"));
                // write omits a null path, since put with a null value removes the key, so the
                // fallback null restores it.
                item.path = entry.optString("path", null);
                item.fileName = item.path == null ? null : new File(item.path).getName();
                item.kept = entry.getBoolean("kept");
                item.position = entry.getInt("position");
            }
        }
        // Applies this map's capacity to a file written by a larger map; the stored order is
        // oldest first, so the oldest entries go.
        map.trim();
        return map;
    }

    /** Writes the map to a file in the app's private files. */
    void write(Context context, String filename) throws IOException, JSONException {
        JSONArray entries = new JSONArray();
        // The entries are snapshotted under the lock and the file is written outside it, so the
        // file I/O does not hold up setters on other threads.
        synchronized (this) {
            for (CacheItem item : items.values()) {
                entries.put(new JSONObject().put("url", item.url).put("state", item.state.name())
                        .put("path", item.path).put("kept", item.kept).put("position", item.position));
            }
        }
        // MODE_PRIVATE replaces the previous content whole rather than appending.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(entries.toString().getBytes("UTF-8"));
        }
    }
}
