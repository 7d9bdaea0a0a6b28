/*
 * Answers whether the cache may be used; storage comes from the device's external storage state,
 * while the two feature switches are constants that return true.
 */
package com.gallavo.naruto.ringtones.offline;

import android.os.Environment;

/** When the cache may be used. */
public final class CachePolicy {

    private CachePolicy() {
    }

    /** The cache directory lies on external storage, which must be mounted. */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Downloaded files are kept. */
    public static boolean isCacheEnabled() {
        return true;
    }

    /** Downloads left queued are started again. */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
