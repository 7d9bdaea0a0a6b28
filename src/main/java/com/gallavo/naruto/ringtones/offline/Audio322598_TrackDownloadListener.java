package com.gallavo.naruto.ringtones.offline;

/**
 * Listener for the track-info download; results are forwarded to showTrackInfo together with the
 * item.
 */
final class Audio322598_TrackDownloadListener
	implements Downloader.DownloadListener
{

    @Override
    public final void onResult(DownloadResult downloadresult)
    {
        outer.showTrackInfo(item, downloadresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 keep the text in lastBadHtml; every other code is ignored.
        switch(i)
        {
        case -3:
        case -1:
            outer.lastBadHtml = s;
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

    final Audio322598 outer;
    final AudioItem item;
}
