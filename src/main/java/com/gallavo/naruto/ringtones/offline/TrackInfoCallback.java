/*
 * Handles a track info lookup for one item: it closes the request dialog, clears the owner's
 * pending task and item, copies title and description from the item and artist, album and year
 * from the info, then opens the track info dialog.
 */
package com.gallavo.naruto.ringtones.offline;

final class TrackInfoCallback implements TrackInfoListener {
    final Audio322600 mOwner;
    final AudioItem mFile;
    TrackInfoCallback(Audio322600 owner, AudioItem file) {
        mOwner = owner;
        mFile = file;
    }
    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Missing info blanks artist, album and year. All fields are set before the scroll reset
        // and showDialog(2) so dialog 2 shows them.
        mOwner.removeDialog(Audio322600.TRACK_INFORMATION_REQUEST_DIALOG_ID);
        mOwner.pendingTask = null;
        mOwner.trackInfoTitle = mFile.title;
        if (info != null) {
            mOwner.trackInfoArtist = info.artist;
            mOwner.trackInfoAlbum = info.album;
            mOwner.trackInfoYear = info.year;
        } else {
            mOwner.trackInfoArtist = "";
            mOwner.trackInfoAlbum = "";
            mOwner.trackInfoYear = "";
        }
        // The shoutcast field is always blank on this path, whatever info holds.
        mOwner.trackInfoShoutcast = "";
        mOwner.trackInfoDescription = mFile.description;
        mOwner.trackInfoScrollY = 0;
        mOwner.showingTrackInfo = true;
        mOwner.pendingItem = null;
        mOwner.showDialog(Audio322600.TRACK_INFO_DIALOG_ID);
    }
}
