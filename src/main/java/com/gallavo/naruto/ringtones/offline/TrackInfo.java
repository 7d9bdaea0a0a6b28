/*
 * Holds three metadata strings and builds them with MediaMetadataRetriever, from either an asset
 * file descriptor or a remote address. Both package-level read methods go through one private
 * read. It picks the source by which argument is non-null, extracts the artist, album and year
 * keys, and always releases the retriever in its finally block.
 */
package com.gallavo.naruto.ringtones.offline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** The tags of a track's audio that the track-info dialog shows; each may be null. */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /** The tags of an asset that is stored uncompressed in the app, or null; the descriptor is closed. */
    static TrackInfo read(AssetFileDescriptor asset) {
        return read(asset, null);
    }

    /** The tags of a remote track, read by its http address, or null. */
    static TrackInfo read(String uri) {
        return read(null, uri);
    }

    /** Null when the source cannot be read or has none of the tags. */
    private static TrackInfo read(AssetFileDescriptor asset, String uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (asset != null) {
                // The offset and length pick out the asset's bytes inside the app package file,
                // which is why the asset has to be stored uncompressed.
                retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            } else {
                retriever.setDataSource(uri, new HashMap<String, String>());
            }
            TrackInfo info = new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
            // A result with all three tags null becomes null, so callers need a single null check
            // for tracks that are unreadable and tracks that have no tags.
            return info.artist == null && info.album == null && info.year == null ? null : info;
        } catch (RuntimeException e) {
            // An unreadable source surfaces as a runtime exception from setDataSource or
            // extractMetadata, and it also yields null.
            return null;
        } finally {
            // An IOException from this cleanup is printed and not passed on, so read itself never
            // throws a checked exception.
            try {
                retriever.release();
                if (asset != null) {
                    asset.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
