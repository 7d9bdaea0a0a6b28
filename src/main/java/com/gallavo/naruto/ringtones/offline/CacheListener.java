/*
 * Callback for a cache session's status changes, given with the track's URL.
 */
package com.gallavo.naruto.ringtones.offline;

/** Told of each status change in a cache session. */
public interface CacheListener {
    void onStatusChange(String fileUrl, CacheItem.Status status);
}
