package com.gallavo.naruto.ringtones.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;

/** The screen as a user uses it: opened from the main screen, with the real services behind it. */
@RunWith(RobolectricTestRunner.class)
public class Audio317423Test {
    private static final int TRACK_MILLIS = 3000;

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> player;
    private Audio317423_PlaylistManager manager;
    private Audio317423 screen;
    private int startId;

    @Before
    public void startTheHost() {
        // The device's decoder: every track lasts three seconds and carries these tags.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 100));
        DataSource.setFileDescriptorTransform((fd, offset) -> "track");
        tag("2024");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        player = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                player.get().onBind(new Intent(app, AudioService.class)));
        manager = Robolectric.buildService(Audio317423_PlaylistManager.class).create().get();
        open();
    }

    private static void tag(String year) {
        ShadowMediaMetadataRetriever.addMetadata("track", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Ringtones");
        ShadowMediaMetadataRetriever.addMetadata("track", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone generator");
        ShadowMediaMetadataRetriever.addMetadata("track", MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    /** Taps this screen's entry on the main screen and starts the screen it asks for. */
    private void open() {
        ListView entries = (ListView) Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.entries);
        int entry = Arrays.asList(app.getResources().getStringArray(R.array.main_screen_classes)).indexOf(Audio317423.class.getName());
        assertEquals(app.getString(R.string.Audio317423_activity_title), entries.getItemAtPosition(entry).toString());
        entries.performItemClick(null, entry, entry);
        screen = Robolectric.buildActivity(Audio317423.class, shadowOf(app).getNextStartedActivity()).setup().get();
        host();
    }

    /** Does the system's part: runs the services the app started and delivers what they post. */
    private void host() {
        for (Intent intent = next(); intent != null; intent = next()) {
            String service = intent.getComponent().getClassName();
            if (service.equals(AudioService.class.getName())) {
                player.withIntent(intent).startCommand(0, ++startId);
            } else if (service.equals(Audio317423_PlaylistManager.class.getName())) {
                manager.onHandleIntent(intent);
            } else if (service.equals(SetRingtoneService.class.getName())) {
                Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private Intent next() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    private RecyclerView list() {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private void tap(int id) {
        screen.findViewById(id).performClick();
        host();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        host();
    }

    /** Long-presses a row and picks the context-menu entry of the given group; waits for a track-info load. */
    private void contextMenu(int position, int group) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list().findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                screen.onContextItemSelected(item);
                if (screen.trackInfoTask != null) {
                    ((AsyncTask<?, ?, ?>) screen.trackInfoTask).get();
                }
                host();
                return;
            }
        }
        throw new AssertionError("no context-menu entry of group " + group);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private AudioService service() {
        return player.get();
    }

    private String sharedText() {
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void theListShowsItsTracksOnceTheManagerHasBuiltThem() {
        RecyclerView list = list();
        String[] titles = app.getResources().getStringArray(R.array.Audio317423_track_titles);
        assertEquals(titles.length, list.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) list.findViewHolderForAdapterPosition(i).itemView).getText().toString());
        }
        assertEquals(PlaylistStatus.SAVED, Audio317423_PlaylistManager.getStatus(screen));
    }

    @Test
    public void aTapPlaysTheTrack() {
        list().findViewHolderForAdapterPosition(1).itemView.performClick();
        host();
        assertTrue(service().isPlaying());
        assertEquals("Ringtone 2", service().getCurrentItem().title);
        assertEquals("Ringtone 2", text(R.id.track_title));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(TRACK_MILLIS, seekBar.getMax());
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
    }

    @Test
    public void pauseAndPlay() {
        tap(R.id.play);
        tap(R.id.pause);
        assertTrue(service().isPaused());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        tap(R.id.play);
        assertTrue(service().isPlaying());
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
    }

    @Test
    public void nextAndPrevious() {
        tap(R.id.play);
        tap(R.id.next);
        assertEquals("Ringtone 2", text(R.id.track_title));
        tap(R.id.prev);
        assertEquals("Ringtone 1", text(R.id.track_title));
        assertTrue(service().isPlaying());
    }

    @Test
    public void shuffleAndRepeatChangeTheModeItsIndicatorAndThePreference() {
        ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        Object highlight = ((ImageView) screen.findViewById(R.id.play)).getColorFilter();

        tap(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getPlaylist().shuffleMode);
        assertEquals(highlight, shuffle.getColorFilter());
        assertEquals("SHUFFLE", stored("PLAYLIST_MODE"));
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getPlaylist().shuffleMode);
        assertNotEquals(highlight, shuffle.getColorFilter());
        assertEquals("SEQUENTIAL", stored("PLAYLIST_MODE"));

        tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals("ONE_TRACK", stored("REPEAT_MODE"));
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(highlight, repeat.getColorFilter());
        assertEquals("ALL_TRACKS", stored("REPEAT_MODE"));
    }

    private String stored(String key) {
        return screen.getSharedPreferences("com.gallavo.naruto.ringtones.offline.AudioActivity", Context.MODE_PRIVATE)
                .getString(key, null);
    }

    @Test
    public void shareSendsTheTrackText() throws Exception {
        contextMenu(1, 4);
        assertEquals("Listening to Ringtone 2 (Ringtones, Tone generator, 2024)", sharedText());
        menu(R.id.share);
        assertEquals("Listening to Ringtone 1 (Ringtones, Tone generator, 2024)", sharedText());
        tap(R.id.play);
        menu(R.id.share);
        assertEquals("Listening to Ringtone 1", sharedText());
    }

    @Test
    public void refreshExpandsTheListAgain() throws Exception {
        tag("2025");
        menu(R.id.refresh);
        assertEquals(PlaylistStatus.SAVED, Audio317423_PlaylistManager.getStatus(screen));
        contextMenu(0, 4);
        assertEquals("Listening to Ringtone 1 (Ringtones, Tone generator, 2025)", sharedText());
    }

    @Test
    public void trackInfoShowsTitleDescriptionAndTags() throws Exception {
        contextMenu(1, 6);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Ringtone 2", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A short tone at 660 Hz", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
        assertEquals("Tone generator", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Ringtones", ((TextView) dialog.findViewById(R.id.album_text)).getText().toString());
        assertEquals("2024", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void ringtoneNotificationAndAlarmBecomeTheDefaults() throws Exception {
        // A fresh install may not write settings; the first request asks for both permissions,
        // and the user grants them.
        writeSettings(AppOpsManager.MODE_DEFAULT);
        contextMenu(0, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        shadowOf(app).grantPermissions(request.requestedPermissions);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        host();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);

        contextMenu(1, 2);
        contextMenu(1, 3);
        assertEquals("Ringtone 1", defaultTitle(RingtoneManager.TYPE_RINGTONE));
        assertEquals("Ringtone 2", defaultTitle(RingtoneManager.TYPE_NOTIFICATION));
        assertEquals("Ringtone 2", defaultTitle(RingtoneManager.TYPE_ALARM));
    }

    private void writeSettings(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    private String defaultTitle(int type) {
        try (android.database.Cursor row = app.getContentResolver().query(
                RingtoneManager.getActualDefaultRingtoneUri(app, type), null, null, null, null)) {
            assertTrue(row.moveToFirst());
            return row.getString(row.getColumnIndexOrThrow(android.provider.MediaStore.MediaColumns.TITLE));
        }
    }

    @Test
    public void upReturnsToTheMainScreen() {
        menu(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
