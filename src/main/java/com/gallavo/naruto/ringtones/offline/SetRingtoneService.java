/*
 * Runs each request on the IntentService worker thread, one intent at a time. The intent carries
 * the track, the asset folder and the sound type. The type picks both the public directory and
 * which IS_ flag is set. The source is opened from the app's assets or from the network and copied
 * into a new media-store entry, and that entry's content URI becomes the default sound for the
 * type.
 */
package com.gallavo.naruto.ringtones.offline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the phone's ringtone, notification sound or alarm sound: copies it into the public
 * folder for that kind of sound, adds the copy to the media store and sets it as the default. The
 * screens start it once they hold the storage and write-settings permissions; it broadcasts
 * RINGTONE_SET when done and ERROR on any failure.
 */
public class SetRingtoneService extends IntentService {
    /**
     * These keys and actions are private, so any sender or receiver outside the class must repeat
     * the same strings exactly.
     */
    private static final String AUDIO_ITEM = "com.gallavo.naruto.ringtones.offline.SetRingtoneService.AUDIO_ITEM";
    private static final String AUDIO_FOLDER = "com.gallavo.naruto.ringtones.offline.SetRingtoneService.AUDIO_FOLDER";
    private static final String RINGTONE_TYPE = "com.gallavo.naruto.ringtones.offline.SetRingtoneService.RINGTONE_TYPE";
    private static final String RINGTONE_SET = "com.gallavo.naruto.ringtones.offline.SetRingtoneService.RINGTONE_SET";
    private static final String ERROR = "com.gallavo.naruto.ringtones.offline.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A missing type defaults to TYPE_RINGTONE. When choosing the folder, any value that is
        // neither alarm nor notification falls through to the ringtones directory.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String kind = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        // The file name is the last segment of the track's uri; for tones/ring1.ogg it is
        // ring1.ogg. The same name drives the guessed MIME type and the stored file name.
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        // For each of the three types, exactly one of these flags is true, and music is always
        // false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // An asset lies at folder/uri, or at uri when the folder is empty; any other track is fetched.
        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
        // Starts as the failure action, so an exception caught below and a null insert result both
        // end in an ERROR broadcast.
        String result = ERROR;
        // try-with-resources closes the source on every path. The catch covers I/O failures and
        // runtime errors from the content resolver or the ringtone manager, such as a
        // SecurityException when system settings may not be written.
        try (InputStream in = item.isAsset() ? getAssets().open(assetPath) : new URL(item.uri).openStream()) {
            Uri entry;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Since Android 10 the media store places the file and hands out a stream to it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, kind);
                // The row has to be inserted before any bytes are written, because the stream to
                // write into is opened from the new entry's URI.
                entry = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                copy(in, getContentResolver().openOutputStream(entry));
            } else {
                // Before Android 10 the file is written straight into the public directory and
                // then registered by its absolute path in DATA. The result of mkdirs is ignored,
                // so an existing folder is fine.
                File directory = Environment.getExternalStoragePublicDirectory(kind);
                directory.mkdirs();
                File file = new File(directory, name);
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                entry = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
            if (entry != null) {
                // Writing the default needs permission to change system settings; without it the
                // call throws, the catch runs and the broadcast stays ERROR.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, entry);
                result = RINGTONE_SET;
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        // Both outcomes use the default category, so receivers tell success from failure by the
        // action alone.
        sendBroadcast(new Intent(result).addCategory(Intent.CATEGORY_DEFAULT));
    }

    /**
     * Closes out when done, even on failure, but leaves in to the caller's try-with-resources.
     * Reads in 8 KB chunks until read returns -1 at end of stream.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try (OutputStream target = out) {
            byte[] buffer = new byte[8192];
            for (int count = in.read(buffer); count > 0; count = in.read(buffer)) {
                target.write(buffer, 0, count);
            }
        }
    }
}
