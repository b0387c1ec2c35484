/*
 * Models a list of AudioItems with a current index that moveNext and movePrevious step according
 * to the shuffle and repeat modes. PlaylistExpander builds a Playlist from parallel arrays of
 * track URLs, titles, descriptions and types, fetching and parsing the RSS feed of each PODCAST
 * entry. Because it does blocking network I/O, build has to run off the main thread.
 * PlaylistLoader saves and restores a Playlist as JSON in private storage, and the public
 * constructor copies the loader's list. The expander's volatile state lets another thread cancel a
 * build between tracks and between feed events.
 */
package com.mivorio.dev603083.app835271;

import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Scanner;

/** An ordered list of episodes with its current one and its shuffle and repeat modes. */
public class Playlist {
    /**
     * Identity compared by isSameList and given as the expander's path; its first path segment
     * becomes folder.
     */
    public String id;
    public String title;
    public String description;
    public String name;
    public String folder;
    /**
     * Build time in milliseconds, taken from the expander's timestamp; it stays 0 for a list built
     * without files.
     */
    public long updated;
    public List<AudioItem> items = new ArrayList<>();
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public Ordering ordering = Ordering.MANUAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /**
     * Parallel arrays of the source tracks: entry i of each array describes the same track. They
     * are saved and restored with the list.
     */
    public String[] files;
    public String[] titles;
    public String[] descriptions;
    public String[] trackTypes;
    /** The detail screen that shows this list's episodes, and the part of its name it is known by. */
    public String className;
    public String classNameSuffix;
    /**
     * -1 means no current episode, and getCurrentItem then returns null.
     */
    private int currentIndex = -1;
    /**
     * Shared by all playlists and created lazily by initDefaults.
     */
    private static Random shuffleRandom;

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum Ordering { MANUAL }

    /** Who moves to the next episode: the listener, or the player at a track's end. */
    public enum Advance { MANUAL, AUTOMATIC }

    private Playlist() {
    }

    /**
     * Copies the loader's list field by field. items and the arrays are shared with it, not
     * copied, and playerState keeps its default. The loader must already hold a list, from load or
     * its other constructor; otherwise loaded is null and this throws NullPointerException.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        Playlist loaded = loader.playlist;
        id = loaded.id;
        title = loaded.title;
        description = loaded.description;
        name = loaded.name;
        folder = loaded.folder;
        updated = loaded.updated;
        items = loaded.items;
        shuffleMode = loaded.shuffleMode;
        ordering = loaded.ordering;
        repeatMode = loaded.repeatMode;
        files = loaded.files;
        titles = loaded.titles;
        descriptions = loaded.descriptions;
        trackTypes = loaded.trackTypes;
        className = loaded.className;
        classNameSuffix = loaded.classNameSuffix;
        currentIndex = loaded.currentIndex;
    }

    /** Whether the shipped track list is built from a feed. */
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.Podcast39961_playlist_expandable);
    }

    /**
     * Safe to call repeatedly. moveNext calls it before each draw, so no separate call is
     * required.
     */
    public static void initDefaults() {
        if (shuffleRandom == null) {
            shuffleRandom = new Random();
        }
    }

    public int size() {
        return items.size();
    }

    /**
     * Out-of-range indexes, including -1, give null instead of throwing.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * No range check is made: an index outside the list is stored as given, and getCurrentItem
     * then returns null.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.url;
    }

    /**
     * Returns the first item whose URL matches. Items with a null URL are skipped, and a null url
     * finds nothing.
     */
    public int indexOf(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).url != null && items.get(i).url.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    /** The same list, though maybe with other episodes: the same identity. */
    public boolean isSameList(Playlist other) {
        // Only ids are compared, and two lists with a null id never count as the same.
        return other != null && id != null && id.equals(other.id);
    }

    /** Goes to the previous episode, the last one before the first; false for an empty list. */
    public boolean movePrevious() {
        if (items.isEmpty()) {
            return false;
        }
        // From 0, or from the -1 of no selection, it wraps to the last item. With 4 items, 0
        // becomes 3 and 2 becomes 1.
        currentIndex = currentIndex <= 0 ? items.size() - 1 : currentIndex - 1;
        return true;
    }

    /**
     * Goes to the next episode: a random other one when shuffling, else the following one, the
     * first after the last. At a track's end the repeat mode rules: one track stays, and with
     * repeat off the list ends after its last episode (false).
     */
    public boolean moveNext(Advance advance) {
        if (items.isEmpty()) {
            return false;
        }
        // Repeat-one keeps the index only for automatic advances with a valid current item; a
        // manual next still moves on.
        if (advance == Advance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // Shuffle is checked before repeat-off, so a shuffled list never ends by itself. A
        // one-item list falls through to the sequential rules.
        if (shuffleMode == ShuffleMode.SHUFFLE && items.size() > 1) {
            initDefaults();
            // Draws from size-1 slots and shifts draws at or above the current index up by one, so
            // the current episode is never picked again. With 5 items and current 2, the draws
            // 0..3 map to 0, 1, 3 and 4.
            int next = shuffleRandom.nextInt(items.size() - 1);
            currentIndex = next >= currentIndex ? next + 1 : next;
            return true;
        }
        // Repeat-off ends automatic play after the last item, while a manual next wraps instead.
        if (advance == Advance.AUTOMATIC && repeatMode == RepeatMode.OFF && currentIndex >= items.size() - 1) {
            return false;
        }
        // Wraps from the last item to 0, and goes from -1 to 0. With 3 items, 2 becomes 0.
        currentIndex = currentIndex >= items.size() - 1 ? 0 : currentIndex + 1;
        return true;
    }

    /**
     * Builds a playlist, either from given items or by expanding the track arrays: each PODCAST
     * entry is fetched and its episodes take its place, other entries stay one episode each.
     */
    public static class PlaylistExpander {
        public String path;
        public Ordering ordering = Ordering.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String detailActivityName;
        /**
         * volatile because cancel may be called from another thread while build runs. build checks
         * it between tracks, and readFeed checks it between parser events.
         */
        public volatile ExpanderState state = ExpanderState.IDLE;
        /**
         * Holds the built episodes. build refills it only when files is set; otherwise a list
         * assigned by the caller is used as given.
         */
        public List<AudioItem> items;
        /**
         * Set when a build from files finishes, then copied into the list's updated time.
         */
        public long timestamp;
        public String[] files;
        public String[] titles;
        public String[] descriptions;
        public String[] trackTypes;
        private String title;

        public enum ExpanderState { IDLE, RUNNING, STARTED, FINISHED, CANCELLED }

        public PlaylistExpander(Context context) {
        }

        /** For a list of that identity, shown by the detail screen its folder names. */
        public PlaylistExpander(String id, String title) {
            this.path = id;
            this.title = title;
            // The detail screen's class name is the package, then the first path segment, then
            // _Episode. For example, id "news/daily" gives the package name followed by
            // ".news_Episode".
            this.detailActivityName = Playlist.class.getPackage().getName() + "." + folderOf(id) + "_Episode";
        }

        /**
         * The four arrays are read in parallel by index, so each must be at least as long as
         * files.
         */
        public PlaylistExpander setResources(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /** The list, or null when a feed cannot be fetched or read, or when cancelled. */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = path;
            playlist.folder = folderOf(path);
            playlist.classNameSuffix = playlist.folder;
            playlist.className = detailActivityName;
            playlist.title = title;
            playlist.ordering = ordering;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // Without files, no feed is read and items is taken as given. With files, items is
            // rebuilt from scratch.
            if (files != null) {
                // Keeps a cancel made before build started, so the loop below returns null at
                // once.
                if (state != ExpanderState.CANCELLED) {
                    state = ExpanderState.RUNNING;
                }
                items = new ArrayList<>();
                for (int i = 0; i < files.length; i++) {
                    if (isCancelled()) {
                        return null;
                    }
                    AudioItem.Builder builder = new AudioItem.Builder();
                    builder.url = files[i];
                    builder.title = titles[i];
                    builder.description = descriptions[i];
                    // valueOf throws IllegalArgumentException for a name that is not a Type
                    // constant, and build does not catch it.
                    builder.type = AudioItem.Type.valueOf(trackTypes[i]);
                    // A PODCAST entry is replaced by its feed's episodes, appended in feed order.
                    // A failed feed makes the whole build return null.
                    if (builder.type != AudioItem.Type.PODCAST) {
                        items.add(builder.build());
                    } else if (!readFeed(builder.url, playlist)) {
                        return null;
                    }
                }
                // A cancel during the last feed read ends that read early without an error, so it
                // is checked again here before the list is marked finished.
                if (isCancelled()) {
                    return null;
                }
                timestamp = System.currentTimeMillis();
                state = ExpanderState.FINISHED;
                playlist.files = files;
                playlist.titles = titles;
                playlist.descriptions = descriptions;
                playlist.trackTypes = trackTypes;
            }
            // This branch also covers items set by the caller when there were no files.
            if (items != null) {
                playlist.items = items;
            }
            playlist.updated = timestamp;
            return playlist;
        }

        /** Adds the feed's episodes; its channel title becomes the list's title. */
        private boolean readFeed(String url, Playlist playlist) {
            try {
                // Allows 30 s to connect and 60 s to read, with no Accept header and no extra
                // headers.
                HttpURLConnection connection = HttpDownloads.openConnection(url, null, null, 30000, 60000);
                try (InputStream in = connection.getInputStream()) {
                    XmlPullParser parser = Xml.newPullParser();
                    // With namespaces off, prefixed names such as itunes:author stay the literal
                    // tag text that readElement compares.
                    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    parser.setInput(in, null);
                    boolean channel = false;
                    AudioItem item = null;
                    // Stops at the document end or as soon as a cancel is seen. A cancelled read
                    // still returns true, and build then checks the state.
                    for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
                        String tag = parser.getName();
                        // An episode is kept only if an enclosure gave it a URL.
                        if (event == XmlPullParser.END_TAG && "item".equals(tag) && item != null) {
                            if (item.url != null) {
                                items.add(item);
                            }
                            item = null;
                        } else if (event != XmlPullParser.START_TAG) {
                            continue;
                        } else if ("channel".equals(tag)) {
                            channel = true;
                        } else if ("item".equals(tag)) {
                            item = new AudioItem();
                            // Uses the list's title as it stands at this moment: the title given
                            // to the expander, or the channel title if that was read before this
                            // item.
                            item.album = playlist.title;
                        } else if (item == null && "title".equals(tag) && channel && playlist.title == null) {
                            playlist.title = parser.nextText().trim();
                        } else if (item != null) {
                            readElement(parser, tag, item);
                        }
                    }
                    // A document without a channel element counts as a failed feed.
                    if (!channel) {
                        throw new XmlPullParserException("No RSS channel in " + url);
                    }
                }
                return true;
            } catch (IOException | XmlPullParserException | NumberFormatException e) {
                e.printStackTrace();
                return false;
            }
        }

        private static void readElement(XmlPullParser parser, String tag, AudioItem item)
                throws IOException, XmlPullParserException {
            if ("enclosure".equals(tag)) {
                // The enclosure's url attribute is the audio location, and a later enclosure in
                // the same item replaces it.
                item.url = parser.getAttributeValue(null, "url");
            } else if ("title".equals(tag)) {
                item.title = parser.nextText().trim();
            } else if ("description".equals(tag)) {
                item.description = parser.nextText().trim();
            } else if ("pubDate".equals(tag)) {
                item.pubDate = parser.nextText().trim();
            } else if ("itunes:author".equals(tag)) {
                item.artist = parser.nextText().trim();
            } else if ("itunes:duration".equals(tag)) {
                // Seconds, or minutes and seconds, or hours, minutes and seconds.
                int seconds = 0;
                for (String part : parser.nextText().trim().split(":")) {
                    // Each colon-separated part multiplies the running total by 60 before adding.
                    // "1:02:03" gives (1*60+2)*60+3 = 3723, and a non-number throws
                    // NumberFormatException.
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
                item.durationSeconds = seconds;
            }
        }

        private static String folderOf(String path) {
            // Returns the first path segment, e.g. "news" for "news/daily". A path with no slash
            // is returned whole.
            return path == null ? null : path.split("/")[0];
        }
    }

    /** Reads and writes a playlist as JSON in the app's private files. */
    public static class PlaylistLoader {
        public enum LoaderState { IDLE, RUNNING, DONE, CANCELLED }

        /**
         * volatile so that a cancel from another thread is seen. load only moves IDLE to RUNNING
         * and RUNNING to DONE, so a CANCELLED state survives a load.
         */
        public volatile LoaderState state = LoaderState.IDLE;
        /** When the saved list was built. */
        public long loadedAt;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        /**
         * Used to save a list that already exists.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public void load(Context context, String filename) throws IOException {
            if (state == LoaderState.IDLE) {
                state = LoaderState.RUNNING;
            }
            try (InputStream in = context.openFileInput(filename)) {
                // The \A delimiter makes next() return the whole stream as one token.
                JSONObject json = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                Playlist loaded = new Playlist();
                // optString with a null default restores absent keys as null.
                loaded.id = json.optString("id", null);
                loaded.title = json.optString("title", null);
                loaded.description = json.optString("description", null);
                loaded.name = json.optString("name", null);
                loaded.folder = json.optString("folder", null);
                loaded.className = json.optString("className", null);
                loaded.classNameSuffix = json.optString("classNameSuffix", null);
                // These keys are required. A missing key or an unknown enum name throws, and the
                // exception is rethrown below as IOException.
                loaded.updated = json.getLong("updated");
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.ordering = Ordering.valueOf(json.getString("ordering"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.currentIndex = json.getInt("currentIndex");
                loaded.files = strings(json.optJSONArray("files"));
                loaded.titles = strings(json.optJSONArray("titles"));
                loaded.descriptions = strings(json.optJSONArray("descriptions"));
                loaded.trackTypes = strings(json.optJSONArray("trackTypes"));
                // The items array is required but may be empty.
                JSONArray entries = json.getJSONArray("items");
                for (int i = 0; i < entries.length(); i++) {
                    JSONObject entry = entries.getJSONObject(i);
                    AudioItem item = new AudioItem();
                    item.url = entry.optString("url", null);
                    item.title = entry.optString("title", null);
                    item.description = entry.optString("description", null);
                    item.album = entry.optString("album", null);
                    item.artist = entry.optString("artist", null);
                    item.pubDate = entry.optString("pubDate", null);
                    item.type = AudioItem.Type.valueOf(entry.getString("type"));
                    item.durationSeconds = entry.getInt("durationSeconds");
                    loaded.items.add(item);
                }
                // The loader's list is replaced only after the whole file has parsed, so a failed
                // load leaves the earlier list in place.
                playlist = loaded;
                // loadedAt is the list's own build time, not the time the file was read.
                loadedAt = loaded.updated;
                if (state == LoaderState.RUNNING) {
                    state = LoaderState.DONE;
                }
            } catch (JSONException | IllegalArgumentException e) {
                // JSON errors and bad enum names (IllegalArgumentException) both surface as
                // IOException, with the cause kept.
                throw new IOException("Unreadable playlist " + filename, e);
            }
        }

        /**
         * Needs a list set by the constructor or by a prior load, and overwrites any private file
         * of that name.
         */
        public void save(Context context, String filename) throws IOException {
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray entries = new JSONArray();
                // Each item's type must be non-null, because name() is called on it.
                for (AudioItem item : playlist.items) {
                    entries.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("album", item.album)
                            .put("artist", item.artist).put("pubDate", item.pubDate)
                            .put("type", item.type.name()).put("durationSeconds", item.durationSeconds));
                }
                JSONObject json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("description", playlist.description).put("name", playlist.name)
                        .put("folder", playlist.folder).put("className", playlist.className)
                        .put("classNameSuffix", playlist.classNameSuffix).put("updated", playlist.updated)
                        .put("shuffleMode", playlist.shuffleMode.name()).put("ordering", playlist.ordering.name())
                        .put("repeatMode", playlist.repeatMode.name()).put("currentIndex", playlist.currentIndex)
                        .put("files", array(playlist.files)).put("titles", array(playlist.titles))
                        .put("descriptions", array(playlist.descriptions)).put("trackTypes", array(playlist.trackTypes))
                        .put("items", entries);
                // Written as UTF-8 to match the reader's decoding.
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException("Unwritable playlist " + filename, e);
            }
            // Reached only after the stream closed without an error, and sets DONE whatever the
            // state was before, including CANCELLED.
            state = LoaderState.DONE;
        }

        private static JSONArray array(String[] values) {
            // A null array stays null.
            return values == null ? null : new JSONArray(Arrays.asList(values));
        }

        private static String[] strings(JSONArray values) throws JSONException {
            // An absent key reads back as null, matching what array gives for a null array.
            if (values == null) {
                return null;
            }
            String[] result = new String[values.length()];
            for (int i = 0; i < result.length; i++) {
                result[i] = values.getString(i);
            }
            return result;
        }
    }
}
