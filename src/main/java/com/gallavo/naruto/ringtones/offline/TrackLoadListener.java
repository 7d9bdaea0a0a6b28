package com.gallavo.naruto.ringtones.offline;

/**
 * Listens for the download task to finish and passes the result on to the activity.
 */
final class TrackLoadListener implements Downloader.DownloadListener
{
	final Audio322599 audio;
	final AudioItem item;

	TrackLoadListener( final Audio322599 m,
					   final AudioItem item )
	{
		this.audio = m;
		this.item = item;
	}

	/**
	 * Invoked when the download task has finished.
	 * 
	 * @param result The result of the download.
	 */
	@Override
	public final void onResult( final DownloadResult result )
	{
		// The item is passed along so the activity can match the result to the item that was
		// downloaded.
		audio.showTrackInfo( item,
				result );
	}

	/**
	 * Keeps the status text when the status code is -1 or -3.
	 * 
	 * @param statusText The description of the current operation.
	 * @param statusCode The status of the current operation.
	 */
	@Override
	public final void onError( final String statusText,
									   int statusCode )
	{
		// Every other status code is ignored, and lastStatusHtml keeps the last kept text.
		switch ( statusCode )
		{
			case -1:
				audio.lastStatusHtml = statusText;
				break;
			case -3:
				audio.lastStatusHtml = statusText;
				break;
		}
	}
}
