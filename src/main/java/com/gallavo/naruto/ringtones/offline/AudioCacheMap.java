/*
 * Keeps per-URL download state for the audio cache (status, progress, whether complete, and file
 * path), and can be parcelled so AudioCacheSaver writes it and AudioCacheLoader reads it back.
 * Writers go through entry, which creates a record on first use, while readers go through get,
 * which never adds one. Status changes are reported to the single listener, if one is set. Files
 * live under the app's folder on external storage and are named from a hash of the URL.
 */
package com.gallavo.naruto.ringtones.offline;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import com.gallavo.naruto.ringtones.offline.CacheItem.Status;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache index in memory. AudioCacheService changes it on the main thread while tasks read it in
 * the background, so every method is synchronized. The listener is not parcelled.
 */
public class AudioCacheMap implements CacheSession, Parcelable {

    /**
     * A single instance, shared by every use of EMPTY.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(final Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            // Fields are read in exactly the order writeToParcel writes them: key, status name,
            // complete flag, path, progress.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = new CacheItem();
                String fileUrl = in.readString();
                // An unknown status name makes valueOf throw, which AudioCacheLoader reports as
                // ERROR.
                item.status = Status.valueOf(in.readString());
                item.complete = in.readInt() != 0;
                item.path = in.readString();
                item.progress = in.readInt();
                map.items.put(fileUrl, item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(final int size) {
            return new AudioCacheMap[size];
        }
    };

    private final Map<String, CacheItem> items = new HashMap<>();
    /**
     * A map read from a parcel has none until setListener is called.
     */
    private CacheListener listener;

    /** The entry for the URL, added when there is none. */
    private CacheItem entry(final String fileUrl) {
        // Not synchronized itself: every caller is a synchronized method, so the lock is already
        // held.
        CacheItem item = items.get(fileUrl);
        if (item == null) {
            item = new CacheItem();
            items.put(fileUrl, item);
        }
        return item;
    }

    @Override
    public synchronized void setListener(final CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized CacheItem get(final String fileUrl) {
        CacheItem item = items.get(fileUrl);
        // A missing URL gets an empty item that is not stored, so contains stays false.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.gallavo.naruto.ringtones.offline/cache").getPath();
    }

    @Override
    public synchronized void setProgress(final String fileUrl, final int progress) {
        entry(fileUrl).progress = progress;
    }

    @Override
    public synchronized void setProgress(final String fileUrl, final int progress, final Status status) {
        entry(fileUrl).progress = progress;
        // Progress is set before the listener hears of the status, so a listener that reads it
        // sees the new value.
        setStatus(fileUrl, status);
    }

    @Override
    public synchronized void setStatus(final String fileUrl, final Status status) {
        entry(fileUrl).status = status;
        if (listener != null) {
            // The listener runs while the map's lock is held.
            listener.onStatusChange(fileUrl, status);
        }
    }

    @Override
    public synchronized void setPath(final String fileUrl, final String file) {
        entry(fileUrl).path = file;
    }

    @Override
    public synchronized void setComplete(final String fileUrl, final boolean complete) {
        entry(fileUrl).complete = complete;
    }

    @Override
    public synchronized boolean contains(final String fileUrl) {
        return items.containsKey(fileUrl);
    }

    @Override
    public synchronized boolean isCached(final String fileUrl) {
        return get(fileUrl).complete;
    }

    @Override
    public synchronized Status getStatus(final String fileUrl) {
        return get(fileUrl).status;
    }

    @Override
    public synchronized String getPath(final String fileUrl) {
        return get(fileUrl).path;
    }

    @Override
    public synchronized String getName(final String fileUrl) {
        return new File(getPath(fileUrl)).getName();
    }

    /** The file is named after the URL's hash, with the URL's extension. */
    @Override
    public String generatePath(final String fileUrl) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(fileUrl);
        // Example: a URL ending in .mp3 gives the hex hash plus ".mp3", and one with no extension
        // gets no dot; a negative hash prints as eight hex digits, so -1 becomes ffffffff.
        String name = Integer.toHexString(fileUrl.hashCode()) + (extension.length() > 0 ? "." + extension : "");
        return new File(getCacheDirectory(), name).getPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(final Parcel out, final int flags) {
        // The count goes first so createFromParcel knows how many records follow.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.status.name());
            out.writeInt(item.complete ? 1 : 0);
            out.writeString(item.path);
            out.writeInt(item.progress);
        }
    }
}
