package com.gallavo.naruto.ringtones.offline;

/**
 * Receives the track information for an audio item and shows it.
 */
final class PlaylistInfoCallback implements com.gallavo.naruto.ringtones.offline.TrackInfoListener
{
	final Audio322599 audio;
	final AudioItem item;

	PlaylistInfoCallback( final Audio322599 activity,
						  final AudioItem item )
	{
		this.audio = activity;
		this.item = item;
	}

	/**
	 * Invoked with the track information, which may be null. Shows the track info dialog.
	 */
	@Override
	public final void onTrackInfo( final TrackInfo newTrackInfo )
	{
		// Close the dialog shown while the track information is fetched.
		audio.removeDialog( Audio322599.GETTING_TRACK_INFO );

		// Runs after dialog 3 is removed and before the track fields are set.
		audio.trackInfoTask = null;

		audio.trackInfoTitle = item.title;
		if ( newTrackInfo != null )
		{
			audio.trackInfoArtist = newTrackInfo.artist;
			audio.trackInfoAlbum = newTrackInfo.album;
			audio.trackInfoYear = newTrackInfo.year;
		}
		else
		{
			// Cleared when no info arrives, so the dialog does not show values left from an
			// earlier track.
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Always cleared for playlist items.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		// Set before showDialog is called.
		audio.showingTrackInfo = true;

		audio.pendingTrackItem = null;

		// Show the track info dialog.
		audio.showDialog( Audio322599.TRACK_INFO_DIALOG_ID );
	}

}
