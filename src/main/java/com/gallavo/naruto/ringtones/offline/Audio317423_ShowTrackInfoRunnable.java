/*
 * Runnable that swaps Audio317423's getting-track-info dialog for the track info dialog, using
 * only the item's own title and description.
 */
package com.gallavo.naruto.ringtones.offline;

final class Audio317423_ShowTrackInfoRunnable
	implements Runnable
{

    /**
     * Opens the track dialog with only the item's title and description. Every other field is
     * blanked so values from an earlier track never show.
     */
    @Override
    public final void run()
    {
        outer.removeDialog(Audio317423.DIALOG_GETTING_TRACK_INFO);
        // Clearing the task and the pending item leaves no lookup recorded on the activity.
        outer.trackInfoTask = null;
        outer.pendingTrackItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Zero scroll opens the dialog at its top.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(Audio317423.DIALOG_TRACK_INFO);
    }

    Audio317423_ShowTrackInfoRunnable(Audio317423 audio317423, AudioItem audioitem)
    {
        super();
        outer = audio317423;
        item = audioitem;
    }

    /**
     * Set once in the constructor; each runnable belongs to one lookup.
     */
    final Audio317423 outer;
    final AudioItem item;
}
