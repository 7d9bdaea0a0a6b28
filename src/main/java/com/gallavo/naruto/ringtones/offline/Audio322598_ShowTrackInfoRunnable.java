/*
 * Runnable that shows Audio322598's dialog 2 in place of dialog 3, filled only from the item's
 * title and description.
 */
package com.gallavo.naruto.ringtones.offline;

final class Audio322598_ShowTrackInfoRunnable
	implements Runnable
{

    /**
     * Opens the track dialog with only the item's title and description. Every other field is
     * blanked so values from an earlier track never show.
     */
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // The loader and pending item are cleared first, leaving no lookup recorded on the
        // activity.
        outer.trackInfoLoader = null;
        outer.trackInfoItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Zero scroll opens the dialog at its top.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    Audio322598_ShowTrackInfoRunnable(Audio322598 audio322598, AudioItem audioitem)
    {
        super();
        outer = audio322598;
        item = audioitem;
    }

    final Audio322598 outer;
    final AudioItem item;
}
