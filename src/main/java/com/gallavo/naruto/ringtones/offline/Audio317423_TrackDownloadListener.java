/*
 * Ties one track-info download to Audio317423 and the item that asked for it.
 */
package com.gallavo.naruto.ringtones.offline;

/**
 * Listener for the track-info download; results are forwarded to showTrackInfo together with the
 * item.
 */
final class Audio317423_TrackDownloadListener
	implements Downloader.DownloadListener
{

    @Override
    public final void onResult(DownloadResult result)
    {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only error codes -3 and -1 keep the text in lastBadHtml; every other code is ignored.
        switch(code)
        {
        case -3:
        case -1:
            // The url argument is stored as given; a later error of these codes replaces an
            // earlier one.
            outer.lastBadHtml = url;
            break;
        default:
            break;
        }
    }

    Audio317423_TrackDownloadListener(Audio317423 audio317423, AudioItem audioitem)
    {
        super();
        outer = audio317423;
        item = audioitem;
    }

    /**
     * Fixed at construction, so each listener reports for one item only.
     */
    final Audio317423 outer;
    final AudioItem item;
}
