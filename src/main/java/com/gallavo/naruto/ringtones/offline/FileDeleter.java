/*
 * Deletes files off the main thread and reports one combined result to the callback on the main
 * thread.
 */
package com.gallavo.naruto.ringtones.offline;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the given paths in the background, then tells the callback on the main thread. */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleter(final DeleteCallback callback) {
        this.callback = callback;
    }

    /** True when every file is gone. */
    @Override
    protected Boolean doInBackground(final String... paths) {
        boolean success = true;
        for (String path : paths) {
            // The non-short-circuit &= still tries every path after a failure; a path that no
            // longer exists makes delete return false, and an empty argument list gives true.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        callback.onResult(success);
    }
}
