package com.mivorio.dev603083.app835271;

/** What a stream's server says of it: the SHOUTcast status line, or just a file's title. */
public class ShoutcastMetadata {
    /**
     * This is the single shared empty instance that none() returns.
     */
    private static final ShoutcastMetadata NONE = new ShoutcastMetadata("");
    /**
     * The counters stay 0 when only a title is known, as with RemoteTrackInfoTask.
     */
    public int streamStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private final String songTitle;

    ShoutcastMetadata(String songTitle) {
        // A null title is stored as "", so getSongTitle never returns null.
        this.songTitle = songTitle == null ? "" : songTitle;
    }

    /** No metadata; compared by identity. */
    public static ShoutcastMetadata none() {
        return NONE;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
