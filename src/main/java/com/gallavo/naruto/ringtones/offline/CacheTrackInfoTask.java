/*
 * Reads a track's tags off the main thread and hands the result to the listener in onPostExecute;
 * only the first parameter is read.
 */
package com.gallavo.naruto.ringtones.offline;

/** Reads the tags of a remote track by its http address. */
final class CacheTrackInfoTask extends TrackInfoLoader<String, TrackInfo> {
    private final TrackInfoListener listener;

    CacheTrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        return TrackInfo.read(params[0]);
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
