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
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio317421 audio;

    Audio317421_TrackInfoErrorRunnable(Audio317421 audio317421)
    {
        audio = audio317421;
    }
}
