package com.gallavo.naruto.ringtones.offline;

import android.os.AsyncTask;

/**
 * The background lookup behind a screen's track-info dialog. A screen keeps the running one in a
 * single field and cancels it when the waiting dialog is cancelled or the screen goes away.
 */
abstract class TrackInfoLoader<P, R> extends AsyncTask<P, Void, R> {
}
