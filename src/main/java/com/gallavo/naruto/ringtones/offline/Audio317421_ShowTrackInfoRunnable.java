/*
 * Runnable that replaces Audio317421's waiting dialog with the track info dialog for one item,
 * filling the activity's shared track info fields from that item alone.
 */
package com.gallavo.naruto.ringtones.offline;

/**
 * Shows track info with only the item's own title and description, leaving artist, album, year and
 * Shoutcast empty.
 */
final class Audio317421_ShowTrackInfoRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        audio.removeDialog(Audio317421.DIALOG_WAITING_TRACK_INFO);
        // The lookup task and the pending item are cleared before the fields are filled, and the
        // dialog opens at its top.
        audio.trackInfoTask = null;
        audio.gettingTrackItem = null;
        audio.trackInfoTitle = audioItem.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = audioItem.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        // The dialog reads the fields set above, so showDialog has to come last.
        audio.showDialog(Audio317421.DIALOG_TRACK_INFO);
    }

    /**
     * The activity whose fields are written; the item supplies title and description.
     */
    final Audio317421 audio;
    final AudioItem audioItem;

    Audio317421_ShowTrackInfoRunnable(Audio317421 audio317421, AudioItem audioitem)
    {
        audio = audio317421;
        audioItem = audioitem;
    }
}
