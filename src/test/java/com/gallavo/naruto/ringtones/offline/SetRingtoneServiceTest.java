/*
 * Runs the ringtone service under Robolectric and checks the action of the last broadcast it
 * sends. After a successful run, the test looks up the new default for the ringtone type through
 * RingtoneManager and reads its MediaStore row through the content resolver. It then checks the
 * copied file's size and folder, the row's title, and the flag for that kind of sound. The helper
 * setAs builds the intent extras, runs the work on the test thread and returns the broadcast
 * action.
 */
package com.gallavo.naruto.ringtones.offline;

import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Intent extras and broadcast actions are all named as this prefix plus a suffix, for example
     * PREFIX + "RINGTONE_SET".
     */
    private static final String PREFIX = "com.gallavo.naruto.ringtones.offline.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void copiesTheAssetAndMakesItTheDefaultOfEachType() throws Exception {
        // The arrays flags, folders and types are read with the same index i, so entry i of each
        // must describe the same kind of sound; reordering one array alone breaks the test.
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        int[] types = {TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM};
        // The asset's length in the app's assets must equal the copied file's length, which shows
        // that the whole file was copied.
        long size = app.getAssets().openFd("audio317421_1.ogg").getLength();
        for (int i = 0; i < types.length; i++) {
            assertEquals(PREFIX + "RINGTONE_SET", setAs("audio317421_1.ogg", types[i]));
            // The query must return a row for this URI, so the default has to point at a
            // MediaStore entry.
            Uri entry = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            try (Cursor row = app.getContentResolver().query(entry, null, null, null, null)) {
                assertTrue(row.moveToFirst());
                File copy = new File(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
                assertEquals(size, copy.length());
                assertEquals(folders[i], copy.getParentFile().getName());
                // The title is the one given to the AudioItem in setAs.
                assertEquals("Ringtone 1", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
                assertEquals(1, row.getInt(row.getColumnIndexOrThrow(flags[i])));
            }
        }
    }

    @Test
    public void aMissingAssetBroadcastsErrorAndKeepsTheDefault() {
        // No alarm default is set before this call, so a null default afterwards shows that the
        // failed run did not set one.
        assertEquals(PREFIX + "ERROR", setAs("missing.ogg", TYPE_ALARM));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, TYPE_ALARM));
    }

    /** Starts the service with the intent a screen sends; returns the action it broadcasts. */
    private String setAs(String file, int type) {
        // The item is marked as an asset, so a name that the assets do not contain, such as
        // missing.ogg, makes the service report ERROR.
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(file, "Ringtone 1", "", AudioItem.TrackType.ASSET))
                .putExtra(PREFIX + "AUDIO_FOLDER", "")
                .putExtra(PREFIX + "RINGTONE_TYPE", type);
        // Only onCreate runs through the controller; onHandleIntent is called directly so the work
        // finishes on the test thread before the broadcasts are read.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last broadcast is taken because earlier passes of the loop leave their broadcasts in
        // the list.
        Intent last = sent.get(sent.size() - 1);
        // Every result broadcast must carry CATEGORY_DEFAULT, or this assertion fails.
        assertTrue(last.hasCategory(Intent.CATEGORY_DEFAULT));
        return last.getAction();
    }
}
