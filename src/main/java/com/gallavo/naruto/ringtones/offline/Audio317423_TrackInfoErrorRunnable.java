package com.gallavo.naruto.ringtones.offline;

import android.widget.Toast;

final class Audio317423_TrackInfoErrorRunnable
	implements Runnable
{

    @Override
    public final void run()
    {
        // Dialog 3 is removed before the message is shown.
        outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    Audio317423_TrackInfoErrorRunnable(Audio317423 audio317423)
    {
        super();
        outer = audio317423;
    }

    final Audio317423 outer;
}
