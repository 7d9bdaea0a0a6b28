/*
 * Describes a URL-keyed index of cache entries: callers read and set each entry's status,
 * progress, path and completeness by the track's URL, and one listener hears of status changes.
 */
package com.gallavo.naruto.ringtones.offline;

import com.gallavo.naruto.ringtones.offline.CacheItem.Status;

/** The cache index as its users see it, keyed by each track's URL. */
public interface CacheSession {
    void setListener(CacheListener listener);

    CacheItem get(String fileUrl);

    String getCacheDirectory();

    void setProgress(String fileUrl, int progress);

    /**
     * Sets the progress and the status of the same URL in one call.
     */
    void setProgress(String fileUrl, int progress, Status status);

    /** Adds an entry for an unknown URL, and tells the listener. */
    void setStatus(String fileUrl, Status status);

    void setPath(String fileUrl, String file);

    void setComplete(String fileUrl, boolean complete);

    boolean contains(String fileUrl);

    /** True when the entry's file is complete. */
    boolean isCached(String fileUrl);

    Status getStatus(String fileUrl);

    String getPath(String fileUrl);

    String getName(String fileUrl);

    /** A path for the URL's file inside getCacheDirectory(). */
    String generatePath(String fileUrl);
}
