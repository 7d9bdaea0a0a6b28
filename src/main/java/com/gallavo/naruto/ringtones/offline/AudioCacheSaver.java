/*
 * Stores an AudioCacheMap as its parcel bytes in a private file and reports by broadcast whether
 * that worked. The bytes go to a .part file first and then replace the real file by rename, in the
 * form AudioCacheLoader reads back. Intents are handled one at a time on the IntentService worker
 * thread.
 */
package com.gallavo.naruto.ringtones.offline;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache index in AUDIO_CACHE to the app-private file named in FILENAME, then broadcasts
 * SAVED or ERROR with that FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        String file = intent.getStringExtra("com.gallavo.naruto.ringtones.offline.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.gallavo.naruto.ringtones.offline.extra.AUDIO_CACHE");
        String result = "SAVED";

        Parcel parcel = Parcel.obtain();
        try {
            try (FileOutputStream out = openFileOutput(file + ".part", MODE_PRIVATE)) {
                cache.writeToParcel(parcel, 0);
                // marshall gives the parcel's raw bytes, which AudioCacheLoader turns back with
                // unmarshall.
                out.write(parcel.marshall());
            }
            // Renamed only when whole, so a loader never reads a half-written index.
            if (!getFileStreamPath(file + ".part").renameTo(getFileStreamPath(file))) {
                result = "ERROR";
            }
        } catch (IOException e) {
            result = "ERROR";
        } finally {
            parcel.recycle();
        }

        // The action ends in SAVED or ERROR, following result.
        Intent broadcast = new Intent("com.gallavo.naruto.ringtones.offline.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.gallavo.naruto.ringtones.offline.extra.FILENAME", file);
        sendBroadcast(broadcast);
    }
}
