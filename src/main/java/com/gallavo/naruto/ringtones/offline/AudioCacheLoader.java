/*
 * Turns the saved cache index file back into an AudioCacheMap and announces the outcome by
 * broadcast. Every reply carries the same FILENAME it was asked for; only LOADED also carries the
 * map. IntentService handles one intent at a time on a worker thread, so two reads never overlap.
 */
package com.gallavo.naruto.ringtones.offline;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;

/**
 * Reads the cache index from the app-private file named in FILENAME and broadcasts LOADED with it
 * in AUDIO_CACHE, or ERROR. A file that is not there yet loads as an empty index.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        String file = intent.getStringExtra("com.gallavo.naruto.ringtones.offline.extra.FILENAME");
        Intent broadcast = new Intent("com.gallavo.naruto.ringtones.offline.AudioCacheLoader.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.gallavo.naruto.ringtones.offline.extra.FILENAME", file);

        File stored = getFileStreamPath(file);
        // A first run has no file yet; an empty map lets the app start with nothing cached.
        if (!stored.exists()) {
            broadcast.putExtra("com.gallavo.naruto.ringtones.offline.extra.AUDIO_CACHE", new AudioCacheMap());
        } else {
            Parcel parcel = Parcel.obtain();
            try (DataInputStream in = new DataInputStream(openFileInput(file))) {
                // The whole file goes into one array sized from its length, since unmarshall needs
                // all the bytes at once.
                byte[] data = new byte[(int) stored.length()];
                in.readFully(data);
                parcel.unmarshall(data, 0, data.length);
                // unmarshall leaves the position at the end, so reading has to start again from
                // zero.
                parcel.setDataPosition(0);
                broadcast.putExtra("com.gallavo.naruto.ringtones.offline.extra.AUDIO_CACHE",
                        AudioCacheMap.CREATOR.createFromParcel(parcel));
            } catch (IOException | RuntimeException e) {
                // A file that cannot be read or holds no index.
                broadcast.setAction("com.gallavo.naruto.ringtones.offline.AudioCacheLoader.broadcast.ERROR");
            } finally {
                parcel.recycle();
            }
        }
        sendBroadcast(broadcast);
    }
}
