package com.gallavo.naruto.ringtones.offline;

final class Audio317423$18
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
        outer.hideRefreshing();
        outer.refreshAdapter();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfo();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    Audio317423$18(Audio317423 audio317423, AudioItem audioitem)
    {
        super();
        outer = audio317423;
        item = audioitem;
    }

    final Audio317423 outer;
    final AudioItem item;
}
