/*
 * Holds one parsed status line of a stream server as immutable fields, with one shared empty
 * instance for when nothing could be read.
 */
package com.gallavo.naruto.ringtones.offline;

/**
 * The seven values of a SHOUTcast server's status line (its /7.html page). The screens compare a
 * result with empty() by reference: the empty result means nothing is known about the stream.
 */
final class DownloadResult {
    /**
     * A single shared object, so a check by reference tells it apart from a parsed line that
     * happens to hold all zeros and no title.
     */
    private static final DownloadResult EMPTY = new DownloadResult(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** 1 when the server has a source, 0 when the stream is offline. */
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    DownloadResult(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    static DownloadResult empty() {
        return EMPTY;
    }

    /** Never null; empty when the server names no song. */
    String getSongTitle() {
        return songTitle;
    }
}
