/*
 * Connects one track-info download to Audio322598 and the item that requested it.
 */
package com.gallavo.naruto.ringtones.offline;

/**
 * Listener for the track-info download; results are forwarded to showTrackInfo together with the
 * item.
 */
final class Audio322598_TrackDownloadListener
	implements Downloader.DownloadListener
{

    @Override
    public final void onResult(DownloadResult result)
    {
        // The stored item, not any later selection, is passed on with the result.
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
            // Only the latest failing URL is kept; each such error overwrites the field.
            outer.lastBadHtml = url;
            break;
        default:
            break;
        }
    }

    Audio322598_TrackDownloadListener(Audio322598 audio322598, AudioItem audioitem)
    {
        super();
        outer = audio322598;
        item = audioitem;
    }

    /**
     * Fixed at construction; one listener per item.
     */
    final Audio322598 outer;
    final AudioItem item;
}
