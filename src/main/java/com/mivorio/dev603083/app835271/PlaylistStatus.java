package com.mivorio.dev603083.app835271;

/** Where the playlist manager's last job stands; the names are stored and sent. */
public enum PlaylistStatus {
    /**
     * These are stored and sent by name, so renaming a constant breaks values that already exist.
     */
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED,
    ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
