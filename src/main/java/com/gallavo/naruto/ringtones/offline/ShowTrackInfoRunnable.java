/*
 * Swaps the owner's pending track-info request dialog for the track info dialog, taking only title
 * and description from the item and blanking artist, album, year and shoutcast. Pending task and
 * item are cleared, and every field is set before showDialog.
 */
package com.gallavo.naruto.ringtones.offline;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio322600 mOwner;
    final AudioItem mFile;
    ShowTrackInfoRunnable(Audio322600 owner, AudioItem file) {
        mOwner = owner;
        mFile = file;
    }
    @Override
    public final void run() {
        mOwner.removeDialog(Audio322600.TRACK_INFORMATION_REQUEST_DIALOG_ID);
        mOwner.pendingTask = null;
        mOwner.pendingItem = null;
        mOwner.trackInfoTitle = mFile.title;
        mOwner.trackInfoArtist = "";
        mOwner.trackInfoAlbum = "";
        mOwner.trackInfoYear = "";
        mOwner.trackInfoShoutcast = "";
        mOwner.trackInfoDescription = mFile.description;
        mOwner.trackInfoScrollY = 0;
        mOwner.showingTrackInfo = true;
        mOwner.showDialog(Audio322600.TRACK_INFO_DIALOG_ID);
    }
}
