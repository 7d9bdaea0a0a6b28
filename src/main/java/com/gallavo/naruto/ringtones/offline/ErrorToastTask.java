/*
 * Runnable that closes the GETTING_TRACK_INFO dialog on an Audio322599 activity and shows a long
 * toast from the unable_to_get_track_info string.
 */
package com.gallavo.naruto.ringtones.offline;

import android.widget.Toast;

final class ErrorToastTask implements Runnable
{
	final Audio322599 audio;

	ErrorToastTask( final Audio322599 activity )
	{
		this.audio = activity;
	}

	@Override
	public void run()
	{
		audio.removeDialog( Audio322599.GETTING_TRACK_INFO );

		Toast.makeText( audio,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG ).show();
	}
}
