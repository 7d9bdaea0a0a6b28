/*
 * Runs five screen-specific playlist managers through one script in check. The script is EXPAND
 * with saving, a fresh LOAD, a LOAD past its maximum age, a LOAD of a missing file, and an EXPAND
 * without resource ids. onHandleIntent is invoked by reflection on the test thread, so the
 * broadcasts are recorded by the time it returns, and the newest are read from the end of the
 * shadow list. Each manager's playlist sits in a static slot reached through the passed setter and
 * getter. Its status is read through a passed function, because two managers name it readStatus.
 */
package com.gallavo.naruto.ringtones.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** Each screen's manager, driven with the intents its screen sends. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extra keys share this prefix in every manager, while actions and broadcasts carry the screen
     * number (prefix in check).
     */
    private static final String EXTRA = "com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void expandSavesAndLoadReadsBackFreshStaleOrMissingInEveryManager() throws Exception {
        // The device's decoder reads these tags from every track file.
        DataSource.setFileDescriptorTransform((fd, offset) -> "track");
        // Every file descriptor maps to the key "track", so these three tags are what every track
        // reads; describe expects them.
        ShadowMediaMetadataRetriever.addMetadata("track", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Ringtones");
        ShadowMediaMetadataRetriever.addMetadata("track", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone generator");
        ShadowMediaMetadataRetriever.addMetadata("track", MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

        // Passes the screen number, the manager class, and the accessors for its static playlist
        // and its status.
        check("317421", Audio317421_PlaylistManager.class, Audio317421_PlaylistManager::setCurrentPlaylist,
                Audio317421_PlaylistManager::getCurrentPlaylist, Audio317421_PlaylistManager::getStatus);
        check("317423", Audio317423_PlaylistManager.class, Audio317423_PlaylistManager::setPlaylist,
                Audio317423_PlaylistManager::getPlaylist, Audio317423_PlaylistManager::getStatus);
        check("322598", Audio322598_PlaylistManager.class, Audio322598_PlaylistManager::setCurrentPlaylist,
                Audio322598_PlaylistManager::getCurrentPlaylist, Audio322598_PlaylistManager::getStatus);
        check("322599", Audio322599_PlaylistManager.class, Audio322599_PlaylistManager::setCurrentPlaylist,
                Audio322599_PlaylistManager::getCurrentPlaylist, Audio322599_PlaylistManager::readStatus);
        check("322600", Audio322600_PlaylistManager.class, Audio322600_PlaylistManager::setCurrentPlaylist,
                Audio322600_PlaylistManager::getCurrentPlaylist, Audio322600_PlaylistManager::readStatus);
    }

    private void check(String screen, Class<? extends IntentService> managerClass, Consumer<Playlist> setPlaylist,
                       Supplier<Playlist> getPlaylist, Function<ContextWrapper, PlaylistStatus> getStatus) throws Exception {
        String prefix = "com.gallavo.naruto.ringtones.offline.Audio" + screen + ".PlaylistManager.";
        String file = "Audio" + screen + "_playlist.json";
        // Only onCreate runs; intents are handed to onHandleIntent directly instead of through the
        // worker thread.
        IntentService manager = Robolectric.buildService(managerClass).create().get();
        Method handle = managerClass.getDeclaredMethod("onHandleIntent", Intent.class);
        // onHandleIntent is protected in IntentService, so reflection must open it.
        handle.setAccessible(true);

        // As the screen does: a seed list goes into the static slot, then EXPAND with the arrays.
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(app);
        seed.id = "Audio" + screen + "/playlist_798648_671848_" + screen;
        // The seed carries only the id, which must survive expansion, save and load.
        setPlaylist.accept(seed.build());
        Intent expand = new Intent(prefix + "action.EXPAND").putExtra(EXTRA + "FILENAME", file)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // For screen 322600 this looks up "Audio322600_track_files" and so on. The extra keys are
        // FILES_RES_ID, TITLES_RES_ID, DESCRIPTIONS_RES_ID, and TRACK_TYPES_RES_ID for the types.
        for (String array : new String[] {"files", "titles", "descriptions", "types"}) {
            int id = app.getResources().getIdentifier("Audio" + screen + "_track_" + array, "array", app.getPackageName());
            expand.putExtra(EXTRA + (array.equals("types") ? "TRACK_TYPES" : array.toUpperCase()) + "_RES_ID", id);
        }
        handle.invoke(manager, expand);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The two newest broadcasts are PLAYLIST_EXPANDED and then PLAYLIST_SAVED, the second
        // because SAVE_AFTER_EXPANDING is true.
        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", sent.get(sent.size() - 2).getAction());
        assertEquals(seed.id, sent.get(sent.size() - 2).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", sent.get(sent.size() - 1).getAction());
        assertEquals(PlaylistStatus.SAVED, getStatus.apply(manager));
        Playlist expanded = getPlaylist.get();
        // The item at index 1 joins the file name and title from the arrays with the three tags
        // from the shadow retriever.
        assertEquals("audio" + screen + "_2.ogg Ringtone 2 Ringtones Tone generator 2024", describe(expanded.getItem(1)));

        // Empties the slot, so only a LOAD from the file can fill it again.
        setPlaylist.accept(null);
        handle.invoke(manager, new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", file));
        assertEquals(prefix + "broadcast.PLAYLIST_LOADED", last().getAction());
        assertEquals(PlaylistStatus.FRESH, getStatus.apply(manager));
        Playlist loaded = getPlaylist.get();
        assertEquals(expanded.size(), loaded.size());
        assertEquals(describe(expanded.getItem(1)), describe(loaded.getItem(1)));
        assertEquals(seed.id, loaded.id);

        // Sleeping 5 ms makes the saved file older than the 1 ms maximum age of the next LOAD.
        Thread.sleep(5);
        handle.invoke(manager, new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", file)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertNotLoaded(prefix, PlaylistStatus.STALE, getStatus.apply(manager));
        // A stale load leaves the slot holding the very object loaded before.
        assertSame(loaded, getPlaylist.get());

        // A file name never written must end as NOT_FOUND.
        handle.invoke(manager, new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", "missing.json"));
        assertNotLoaded(prefix, PlaylistStatus.NOT_FOUND, getStatus.apply(manager));

        // An EXPAND without the resource ids is an error, not a crash of the worker.
        handle.invoke(manager, new Intent(prefix + "action.EXPAND"));
        assertEquals(prefix + "broadcast.ERROR", last().getAction());
        // The STATUS extra carries the enum name as a string.
        assertEquals(PlaylistStatus.ERROR_EXPANDING.name(), last().getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, getStatus.apply(manager));
    }

    /**
     * Checks that the newest broadcast is PLAYLIST_NOT_LOADED with the expected status name, and
     * that the manager stored the same status.
     */
    private void assertNotLoaded(String prefix, PlaylistStatus expected, PlaylistStatus stored) {
        assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", last().getAction());
        assertEquals(expected.name(), last().getStringExtra(EXTRA + "STATUS"));
        assertEquals(expected, stored);
    }

    /**
     * Throws if nothing was broadcast yet.
     */
    private Intent last() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    /**
     * Joins the fields into one string, so a single equality compares a whole item.
     */
    private static String describe(AudioItem item) {
        return item.uri + " " + item.title + " " + item.album + " " + item.artist + " " + item.year;
    }
}
