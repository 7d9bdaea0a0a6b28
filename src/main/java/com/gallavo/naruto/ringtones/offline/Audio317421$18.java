package com.gallavo.naruto.ringtones.offline;

/**
 * Shows track info with only the item's own title and description, leaving artist, album, year and
 * Shoutcast empty.
 */
final class Audio317421$18
    implements Runnable
{

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // The reset comes before the fields are filled, so the values set below are the ones that
        // remain.
        audio.resetTrackInfoState();
        audio.refreshTrackInfoMenu();
        audio.trackInfoTitle = audioItem.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = audioItem.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio317421 audio;
    final AudioItem audioItem;

    Audio317421$18(Audio317421 audio317421, AudioItem audioitem)
    {
        audio = audio317421;
        audioItem = audioitem;
    }
}
