/*
 * Turns a tag lookup result for one item into Audio317423's track info dialog; title and
 * description always come from the item, tags from the result when there is one.
 */
package com.gallavo.naruto.ringtones.offline;

final class Audio317423_TrackInfoCallback
	implements TrackInfoListener
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // DIALOG_GETTING_TRACK_INFO is removed before DIALOG_TRACK_INFO is shown.
        outer.removeDialog(Audio317423.DIALOG_GETTING_TRACK_INFO);
        // The task reference is dropped once its result has arrived.
        outer.trackInfoTask = null;
        outer.trackInfoTitle = item.title;
        // A null track info still opens the dialog. Artist, album and year are blanked so nothing
        // from an earlier track remains.
        if(trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The shoutcast field is always cleared for a track.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Scroll resets to zero so the dialog opens at its top.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        // The pending item is cleared last, after every field holds this track's values.
        outer.pendingTrackItem = null;
        outer.showDialog(Audio317423.DIALOG_TRACK_INFO);
    }

    Audio317423_TrackInfoCallback(Audio317423 audio317423, AudioItem audioitem)
    {
        super();
        outer = audio317423;
        item = audioitem;
    }

    final Audio317423 outer;
    final AudioItem item;
}
