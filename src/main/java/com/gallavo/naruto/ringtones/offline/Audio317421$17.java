package com.gallavo.naruto.ringtones.offline;

/**
 * Fills the track info fields for one item and then shows dialog 2.
 */
final class Audio317421$17
    implements TrackInfoListener
{

    @Override
    public final void onTrackLoaded(TrackInfo trackinfo)
    {
        // The fields are reset and refilled before updateTrackInfoViews, so the views never show
        // the previous item.
        audio.removeDialog(3);
        audio.resetTrackInfoState();
        audio.trackInfoTitle = audioItem.title;
        // A null result leaves artist, album and year empty, while title and description always
        // come from the item.
        if(trackinfo != null)
        {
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
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.refreshTrackInfoMenu();
        audio.showDialog(2);
    }

    final Audio317421 audio;
    final AudioItem audioItem;

    Audio317421$17(Audio317421 audio317421, AudioItem audioitem)
    {
        audio = audio317421;
        audioItem = audioitem;
    }
}
