/*
 * Ends a failed track info lookup on Audio317421 by closing the waiting dialog and telling the
 * user with a long toast.
 */
package com.gallavo.naruto.ringtones.offline;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class Audio317421_TrackInfoErrorRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        audio.removeDialog(Audio317421.DIALOG_WAITING_TRACK_INFO);
        // Needs the UI thread, as both Toast and removeDialog do.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio317421 audio;

    Audio317421_TrackInfoErrorRunnable(Audio317421 audio317421)
    {
        audio = audio317421;
    }
}
