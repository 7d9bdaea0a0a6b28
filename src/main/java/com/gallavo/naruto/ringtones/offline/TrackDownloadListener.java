/*
 * Forwards a download result together with its bound item to the owner's showTrackInfo. Errors
 * with code -3 or -1 record the failing url in lastBadHtml; any other code is ignored.
 */
package com.gallavo.naruto.ringtones.offline;

final class TrackDownloadListener implements Downloader.DownloadListener {
    final Audio322600 mOwner;
    final AudioItem mItem;
    TrackDownloadListener(Audio322600 owner, AudioItem item) {
        mOwner = owner;
        mItem = item;
    }
    @Override
    public final void onResult(DownloadResult result) {
        mOwner.showTrackInfo(mItem, result);
    }
    @Override
    public final void onError(String url, int code) {
        switch (code) {
            case -3:
            case -1:
                mOwner.lastBadHtml = url;
                break;
            default:
        }
    }
}
