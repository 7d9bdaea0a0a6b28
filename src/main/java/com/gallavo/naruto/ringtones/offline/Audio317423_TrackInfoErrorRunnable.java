/*
 * Ends a failed track info lookup on Audio317423: the getting-info dialog closes and a long toast
 * reports the failure.
 */
package com.gallavo.naruto.ringtones.offline;

import android.widget.Toast;

final class Audio317423_TrackInfoErrorRunnable
	implements Runnable
{

    @Override
    public final void run()
    {
        // DIALOG_GETTING_TRACK_INFO is removed before the message is shown.
        outer.removeDialog(Audio317423.DIALOG_GETTING_TRACK_INFO);
        // Run it on the UI thread, which both removeDialog and Toast need.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio317423_TrackInfoErrorRunnable(Audio317423 audio317423)
    {
        super();
        outer = audio317423;
    }

    final Audio317423 outer;
}
