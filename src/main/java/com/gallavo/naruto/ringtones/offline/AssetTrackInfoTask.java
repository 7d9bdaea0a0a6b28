/*
 * Reads a track's tags off the main thread from the descriptor passed to execute, then delivers
 * them to the listener.
 */
package com.gallavo.naruto.ringtones.offline;

import android.content.res.AssetFileDescriptor;

/** Reads the tags of an asset that is stored uncompressed in the app, then closes its descriptor. */
final class AssetTrackInfoTask extends TrackInfoLoader<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    AssetTrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        // Only params[0] is read; extra descriptors are ignored.
        return TrackInfo.read(params[0]);
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
