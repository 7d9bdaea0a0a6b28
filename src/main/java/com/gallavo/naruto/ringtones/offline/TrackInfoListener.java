/*
 * Has a single method, so callers can pass a lambda or an anonymous class.
 */
package com.gallavo.naruto.ringtones.offline;

/** Receives, on the main thread, the tags of an asset or a file; null when none could be read. */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
