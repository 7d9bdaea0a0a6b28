/*
 * Turns a tag lookup result for one item into Audio317421's track info dialog, replacing the
 * waiting dialog.
 */
package com.gallavo.naruto.ringtones.offline;

/**
 * Fills the track info fields for one item and then shows dialog 2.
 */
final class Audio317421_TrackInfoCallback
    implements TrackInfoListener
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // The lookup task is cleared and the fields refilled before the dialog shows, so it never shows
        // the previous item.
        audio.removeDialog(Audio317421.DIALOG_WAITING_TRACK_INFO);
        audio.trackInfoTask = null;
        audio.trackInfoTitle = audioItem.title;
        // A null result leaves artist, album and year empty, while title and description always
        // come from the item.
        if(trackinfo != null)
        {
            // Tags are copied as given; Shoutcast is cleared below in both cases.
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = audioItem.description;
        // Scroll resets to zero so a new track does not open where the last one was left.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        // The pending item is cleared only after every field holds this track's values.
        audio.gettingTrackItem = null;
        audio.showDialog(Audio317421.DIALOG_TRACK_INFO);
    }

    /**
     * Both are fixed at construction, so one callback serves one lookup.
     */
    final Audio317421 audio;
    final AudioItem audioItem;

    Audio317421_TrackInfoCallback(Audio317421 audio317421, AudioItem audioitem)
    {
        audio = audio317421;
        audioItem = audioitem;
    }
}
