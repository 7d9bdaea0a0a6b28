package com.gallavo.naruto.ringtones.offline;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/** The first playlist screen as a user reaches and uses it: from the main screen, with the real services. */
@RunWith(RobolectricTestRunner.class)
public class Audio317421Test {

    static final int TRACK_MILLIS = 60000;

    /**
     * Plays the host's part: the device's decoder (ShadowMediaPlayer and the tag reader), and
     * Android delivering the app's bind and start requests to its services.
     */
    static final class Host {
        final Application app = RuntimeEnvironment.getApplication();
        final ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        final Audio317421_PlaylistManager manager = Robolectric.buildService(Audio317421_PlaylistManager.class).create().get();
        final SetRingtoneService ringtones = Robolectric.buildService(SetRingtoneService.class).create().get();
        private int startId;

        Host() {
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 100));
            DataSource.setFileDescriptorTransform((fd, offset) -> "track");
            ShadowMediaMetadataRetriever.addMetadata("track", METADATA_KEY_ALBUM, "Ringtones");
            ShadowMediaMetadataRetriever.addMetadata("track", METADATA_KEY_ARTIST, "Tone generator");
            ShadowMediaMetadataRetriever.addMetadata("track", METADATA_KEY_YEAR, "2024");
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                    audio.get().onBind(new Intent(app, AudioService.class)));
        }

        /** Runs the main thread and hands each started service its intent until all is done. */
        void settle() {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                String service = intent.getComponent().getClassName();
                if (service.equals(AudioService.class.getName())) {
                    audio.withIntent(intent).startCommand(0, ++startId);
                } else if (service.equals(SetRingtoneService.class.getName())) {
                    ringtones.onHandleIntent(intent);
                } else {
                    manager.onHandleIntent(intent);
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            }
        }

        MainActivity startMainScreen() {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            settle();
            return main;
        }

        /** Taps an entry of the main screen and starts the screen it asks for. */
        Audio317421 open(MainActivity main, int entry) {
            ListView entries = main.findViewById(R.id.entries);
            entries.performItemClick(entries.getChildAt(entry), entry, entry);
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(Audio317421.class.getName(), intent.getComponent().getClassName());
            Audio317421 screen = Robolectric.buildActivity(Audio317421.class, intent).setup().get();
            settle();
            return screen;
        }

        void tap(View view) {
            view.performClick();
            settle();
        }

        static View row(Audio317421 screen, int index) {
            return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(index).itemView;
        }

        static String text(Audio317421 screen, int id) {
            return ((TextView) screen.findViewById(id)).getText().toString();
        }
    }

    private Host host;
    private Audio317421 screen;
    private AudioService service;

    @Before
    public void openTheScreenFromTheMainScreen() {
        host = new Host();
        screen = host.open(host.startMainScreen(), 0);
        service = host.audio.get();
    }

    @Test
    public void theListShowsItsTracksOnceTheManagerHasBuiltIt() {
        assertEquals("Ringtones 1", screen.getSupportActionBar().getTitle());
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        for (int i = 0; i < 3; i++) {
            assertEquals("Ringtone " + (i + 1), ((TextView) Host.row(screen, i)).getText());
        }
        assertEquals(PlaylistStatus.SAVED, Audio317421_PlaylistManager.getStatus(screen));
        assertSame(Audio317421_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
    }

    @Test
    public void aTapPlaysTheTrack() {
        host.tap(Host.row(screen, 1));
        assertSame(AudioService.State.Playing, service.getState());
        assertEquals("Ringtone 2", Host.text(screen, R.id.track_title));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(TRACK_MILLIS, seekBar.getMax());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertTrue(Host.row(screen, 1).isActivated());
    }

    @Test
    public void pauseAndPlayAgain() {
        host.tap(Host.row(screen, 0));
        host.tap(screen.findViewById(R.id.pause));
        assertSame(AudioService.State.Paused, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        int pausedAt = service.getCurrentPosition();
        host.tap(screen.findViewById(R.id.play));
        assertSame(AudioService.State.Playing, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertTrue(service.getCurrentPosition() >= pausedAt && pausedAt > 0);
    }

    @Test
    public void nextAndPreviousChangeTheTrack() {
        host.tap(Host.row(screen, 0));
        host.tap(screen.findViewById(R.id.next));
        assertEquals("Ringtone 2", Host.text(screen, R.id.track_title));
        host.tap(screen.findViewById(R.id.prev));
        assertEquals("Ringtone 1", Host.text(screen, R.id.track_title));
        assertSame(AudioService.State.Playing, service.getState());
    }

    @Test
    public void shuffleAndRepeatButtonsAndMenuEntriesChangeTheMode() {
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        Object inactive = shuffle.getColorFilter();
        host.tap(shuffle);
        assertEquals("SHUFFLE", mode("PLAYLIST_MODE"));
        assertSame(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        assertNotEquals(inactive, shuffle.getColorFilter());
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", mode("PLAYLIST_MODE"));
        assertEquals(inactive, shuffle.getColorFilter());

        host.tap(repeat);
        assertEquals("ONE_TRACK", mode("REPEAT_MODE"));
        assertSame(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        menu(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", mode("REPEAT_MODE"));
        assertSame(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void shareSendsTheTrackText() {
        host.tap(Host.row(screen, 0));
        menu(R.id.share);
        assertEquals("Listening to Ringtone 1", shared());
        contextMenu(1, 4);
        host.settle();
        assertEquals("Listening to Ringtone 2 (Ringtones, Tone generator, 2024)", shared());
    }

    @Test
    public void refreshExpandsTheListAgain() {
        Playlist before = service.getPlaylist();
        menu(R.id.refresh);
        assertNotSame(before, Audio317421_PlaylistManager.getCurrentPlaylist());
        assertSame(Audio317421_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void trackInfoShowsTheTitleDescriptionAndTags() throws Exception {
        contextMenu(2, 6);
        screen.trackInfoTask.get();
        host.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Ringtone 3", ((TextView) dialog.findViewById(R.id.title_text)).getText());
        assertEquals("A short tone at 1430 Hz", ((TextView) dialog.findViewById(R.id.description_text)).getText());
        assertEquals("Tone generator", ((TextView) dialog.findViewById(R.id.artist_text)).getText());
        assertEquals("Ringtones", ((TextView) dialog.findViewById(R.id.album_text)).getText());
        assertEquals("2024", ((TextView) dialog.findViewById(R.id.year_text)).getText());
    }

    @Test
    public void ringtoneNotificationAndAlarmBecomeTheDefaultSound() {
        int[] groups = {1, 2, 3};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        writeSettings(AppOpsManager.MODE_ERRORED);
        for (int i = 0; i < groups.length; i++) {
            contextMenu(i, groups[i]);
            host.settle();
            if (i == 0) {
                grantWriteSettingsAndStorage();
            }
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(screen, types[i]);
            assertNotNull(sound);
            assertEquals("Ringtone " + (i + 1), title(sound));
        }
    }

    @Test
    public void upReturnsToTheMainScreen() {
        menu(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    /** The user answers the two requests: system settings first, then the storage permission. */
    private void grantWriteSettingsAndStorage() {
        host.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE));
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        while (!Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(settings.getAction())) {
            settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        }
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, 0, null);
        host.settle();
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        shadowOf(host.app).grantPermissions(asked);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, asked,
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.settle();
    }

    private void writeSettings(int mode) {
        shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OP_WRITE_SETTINGS, screen.getApplicationInfo().uid, screen.getPackageName(), mode);
    }

    private String title(Uri sound) {
        try (android.database.Cursor row = screen.getContentResolver().query(sound, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            return row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE));
        }
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        host.settle();
    }

    /** Long-presses a row and picks the entry of the given group from the menu the screen builds. */
    private void contextMenu(int index, int group) {
        ContextMenu menu = new ContextMenuBuilder(screen);
        Host.row(screen, index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                assertTrue(screen.onContextItemSelected(item));
                return;
            }
        }
        throw new AssertionError("no entry of group " + group);
    }

    private String shared() {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private String mode(String key) {
        return screen.getSharedPreferences("com.gallavo.naruto.ringtones.offline.AudioActivity", Context.MODE_PRIVATE)
                .getString(key, null);
    }
}
