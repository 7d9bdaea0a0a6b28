/*
 * Holds one cached track's state in public fields that callers set directly: its status, whether
 * the file is whole, its path and a progress number.
 */
package com.gallavo.naruto.ringtones.offline;

/** One entry of the cache index: where a track's download stands and where its file is. */
public class CacheItem {

    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public Status status = Status.NONE;
    /** True once the whole file is on disk. */
    public boolean complete;
    public String path = "";
    public int progress;

    /** The value for a track that has no entry. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
