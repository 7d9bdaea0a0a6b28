/*
 * Closes the owner's track-info request dialog and shows a long toast with the
 * unable-to-get-track-info message; the owner serves as the Context for the toast.
 */
package com.gallavo.naruto.ringtones.offline;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio322600 mOwner;
    TrackInfoErrorRunnable(Audio322600 owner) {
        mOwner = owner;
    }
    @Override
    public final void run() {
        mOwner.removeDialog(Audio322600.TRACK_INFORMATION_REQUEST_DIALOG_ID);
        Toast.makeText(mOwner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
