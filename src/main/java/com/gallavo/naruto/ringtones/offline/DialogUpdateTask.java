/*
 * Runnable that closes the GETTING_TRACK_INFO dialog on an Audio322599 activity and clears its
 * pending track-info request. It then fills the track-info fields from the item's title and
 * description, leaving artist, album, year and shoutcast blank, and shows the track info dialog.
 */
package com.gallavo.naruto.ringtones.offline;

final class DialogUpdateTask implements Runnable
{
	final Audio322599 audio;
	final AudioItem item;

	DialogUpdateTask( final Audio322599 activity,
					  final AudioItem item )
	{
		this.audio = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog( Audio322599.GETTING_TRACK_INFO );

		audio.trackInfoTask = null;

		audio.pendingTrackItem = null;

		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;

		audio.showDialog( Audio322599.TRACK_INFO_DIALOG_ID );
	}
}
