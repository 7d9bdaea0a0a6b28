/*
 * Lists the states a playlist manager moves through while it loads, expands and saves a playlist.
 */
package com.gallavo.naruto.ringtones.offline;

/** What a playlist manager last did; stored by name in its preferences, so the names stay. */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
