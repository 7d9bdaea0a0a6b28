/*
 * Ties one track-info download to Audio317421 and the item that asked for it.
 */
package com.gallavo.naruto.ringtones.offline;

/**
 * Receives the Shoutcast info download result for one audio item and passes it to the activity.
 */
final class Audio317421_TrackDownloadListener
    implements Downloader.DownloadListener
{

    @Override
    public final void onResult(DownloadResult result)
    {
        // The item travels with the listener, so a result always reaches showTrackInfo paired with
        // the track that requested it.
        audio.showTrackInfo(audioItem, result);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only path codes -1 and -3 store the path in lastBadHtml; every other code is ignored.
        switch(code)
        {
        default:
            return;

        case -1: 
        case -3: 
            audio.lastBadHtml = url;
            break;
        }
    }

    final Audio317421 audio;
    final AudioItem audioItem;

    Audio317421_TrackDownloadListener(Audio317421 audio317421, AudioItem audioitem)
    {
        audio = audio317421;
        audioItem = audioitem;
    }
}
