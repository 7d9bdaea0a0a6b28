/*
 * Fills Audio322598's track info fields from one tag lookup result and its item, then shows dialog
 * 2; tags come from the result when present, title and description always from the item.
 */
package com.gallavo.naruto.ringtones.offline;

final class Audio322598_TrackInfoCallback
	implements TrackInfoListener
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);
        // The loader reference is dropped as soon as its result arrives.
        outer.trackInfoLoader = null;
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
        // The pending item is cleared only after all fields are set.
        outer.trackInfoItem = null;
        outer.showDialog(2);
    }

    Audio322598_TrackInfoCallback(Audio322598 audio322598, AudioItem audioitem)
    {
        super();
        outer = audio322598;
        item = audioitem;
    }

    final Audio322598 outer;
    final AudioItem item;
}
