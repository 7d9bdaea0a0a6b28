package com.gallavo.naruto.ringtones.offline;

/**
 * Listens for the download task to finish and passes the result on to the activity.
 */
final class TrackLoadListener implements Downloader.DownloadListener
{
	final Audio322599 audio;
	final AudioItem item;

	TrackLoadListener( final Audio322599 activity,
					   final AudioItem item )
	{
		this.audio = activity;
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
	 * Keeps the url when the code is -1 or -3.
	 * 
	 * @param url The address of the stream whose status page failed.
	 * @param code -1 when the page could not be fetched, -3 when it held no status line.
	 */
	@Override
	public final void onError( final String url,
									   int code )
	{
		// Every other status code is ignored, and lastStatusHtml keeps the last kept text.
		switch ( code )
		{
			case -1:
				audio.lastStatusHtml = url;
				break;
			case -3:
				audio.lastStatusHtml = url;
				break;
		}
	}
}
