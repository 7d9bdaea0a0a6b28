/*
 * Ends a failed track info lookup on Audio322598 by closing dialog 3 and showing a long toast.
 */
package com.gallavo.naruto.ringtones.offline;

import android.widget.Toast;

final class Audio322598_TrackInfoErrorRunnable
	implements Runnable
{

    @Override
    public final void run()
    {
        // Dialog 3 is removed before the message is shown.
        outer.removeDialog(3);
        // Needs the UI thread, as Toast and removeDialog do.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio322598_TrackInfoErrorRunnable(Audio322598 audio322598)
    {
        super();
        outer = audio322598;
    }

    final Audio322598 outer;
}
