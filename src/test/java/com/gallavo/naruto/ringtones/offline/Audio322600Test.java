package com.gallavo.naruto.ringtones.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.ColorFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.time.Duration;

/** The screen as a user reaches and uses it: opened from the main screen, with the real services behind it. */
@RunWith(RobolectricTestRunner.class)
public class Audio322600Test {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> playback;
    private Audio322600 screen;

    @Before
    public void openFromTheMainScreen() throws Exception {
        // The device's decoder: every track lasts a minute and carries these tags.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 100));
        DataSource.setFileDescriptorTransform((fd, offset) -> "track");
        ShadowMediaMetadataRetriever.addMetadata("track", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Ringtones");
        ShadowMediaMetadataRetriever.addMetadata("track", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone generator");
        ShadowMediaMetadataRetriever.addMetadata("track", MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        playback = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                playback.get().onBind(null));

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ListView entries = (ListView) main.get().findViewById(R.id.entries);
        String title = app.getString(R.string.Audio322600_activity_title);
        int position = 0;
        while (!title.equals(entries.getItemAtPosition(position).toString())) {
            position++;
        }
        entries.performItemClick(null, position, position);
        screen = Robolectric.buildActivity(Audio322600.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
        runServices();
    }

    /** Hands every started service its intent, as Android would, until nothing is left to do. */
    private void runServices() throws Exception {
        idle(0);
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle(500)) {
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            if (service == AudioService.class) {
                playback.withIntent(intent).startCommand(0, 1);
            } else {
                IntentService worker = (IntentService) Robolectric.buildService(service.asSubclass(IntentService.class), intent)
                        .create().get();
                Method handle = service.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(worker, intent);
            }
        }
    }

    private void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private View view(int id) {
        return screen.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private RecyclerView list() {
        return (RecyclerView) view(R.id.recycler);
    }

    private void tap(int id) throws Exception {
        view(id).performClick();
        runServices();
    }

    private void tapTrack(int index) throws Exception {
        list().findViewHolderForAdapterPosition(index).itemView.performClick();
        runServices();
    }

    private boolean playing() {
        return view(R.id.play).getVisibility() == View.GONE && view(R.id.pause).getVisibility() == View.VISIBLE;
    }

    @Test
    public void theListShowsItsTracksOnceTheManagerHasBuiltThem() {
        assertEquals(2, list().getAdapter().getItemCount());
        assertEquals("Ringtone 1", ((TextView) list().findViewHolderForAdapterPosition(0).itemView).getText().toString());
        assertEquals("Ringtone 2", ((TextView) list().findViewHolderForAdapterPosition(1).itemView).getText().toString());
    }

    @Test
    public void aTapPlaysTheTrack() throws Exception {
        tapTrack(1);
        assertEquals(AudioService.State.Playing, playback.get().getState());
        assertEquals("Ringtone 2", text(R.id.track_title));
        SeekBar seekBar = (SeekBar) view(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(60000, seekBar.getMax());
        assertEquals("1:00", text(R.id.time_total));
        assertTrue(playing());
    }

    @Test
    public void pauseThenPlayResumesTheTrack() throws Exception {
        tapTrack(0);
        tap(R.id.pause);
        assertEquals(AudioService.State.Paused, playback.get().getState());
        assertFalse(playing());
        tap(R.id.play);
        assertEquals(AudioService.State.Playing, playback.get().getState());
        assertEquals("Ringtone 1", text(R.id.track_title));
        assertTrue(playing());
    }

    @Test
    public void nextAndPreviousChangeTheTrack() throws Exception {
        tapTrack(0);
        tap(R.id.next);
        assertEquals("Ringtone 2", text(R.id.track_title));
        tap(R.id.prev);
        assertEquals("Ringtone 1", text(R.id.track_title));
        assertTrue(playing());
    }

    private ImageView indicator(int id) {
        return (ImageView) view(id);
    }

    private String stored(String key) {
        return app.getSharedPreferences("com.gallavo.naruto.ringtones.offline.AudioActivity", 0).getString(key, null);
    }

    @Test
    public void shuffleAndRepeatButtonsAndMenuChangeTheModeItsIndicatorAndPreference() throws Exception {
        ColorFilter off = indicator(R.id.indicator_shuffle).getColorFilter();
        tap(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", stored("PLAYLIST_MODE"));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playback.get().getShuffleMode());
        assertNotEquals(off, indicator(R.id.indicator_shuffle).getColorFilter());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", stored("PLAYLIST_MODE"));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playback.get().getShuffleMode());
        assertEquals(off, indicator(R.id.indicator_shuffle).getColorFilter());

        tap(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", stored("REPEAT_MODE"));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playback.get().getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(indicator(R.id.indicator_repeat).getDrawable()).getCreatedFromResId());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", stored("REPEAT_MODE"));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playback.get().getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp,
                shadowOf(indicator(R.id.indicator_repeat).getDrawable()).getCreatedFromResId());
    }

    /** Long-presses the track and picks the context menu entry with that title. */
    private void contextMenu(int index, int title) throws Exception {
        list().findViewHolderForAdapterPosition(index).itemView.performLongClick();
        idle(0);
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView entries = menu.getListView();
        int position = 0;
        while (!app.getString(title).equals(entries.getItemAtPosition(position).toString())) {
            position++;
        }
        shadowOf(entries).performItemClick(position);
        runServices();
    }

    private String shared() {
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareFromTheMenuAndTheContextMenuSendsTheTrackText() throws Exception {
        tapTrack(0);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Ringtone 1", shared());
        contextMenu(1, R.string.audio_context_menu_share);
        assertEquals("Listening to Ringtone 2 (Ringtones, Tone generator, 2024)", shared());
    }

    @Test
    public void refreshExpandsTheListAgain() throws Exception {
        Playlist before = Audio322600_PlaylistManager.getCurrentPlaylist();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        Intent expand = shadowOf(app).peekNextStartedService();
        assertEquals("com.gallavo.naruto.ringtones.offline.Audio322600.PlaylistManager.action.EXPAND", expand.getAction());
        runServices();
        Playlist after = Audio322600_PlaylistManager.getCurrentPlaylist();
        assertNotSame(before, after);
        assertSame(after.getItem(1), ((PlaylistAdapter) list().getAdapter()).getItem(1));
    }

    @Test
    public void theTrackInfoEntryShowsTheTitleDescriptionAndTags() throws Exception {
        contextMenu(0, R.string.audio_context_menu_track_info);
        for (int i = 0; i < 200 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); i++) {
            Thread.sleep(10);
            idle(0);
        }
        android.app.Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        String[] expected = {"Ringtone 1", "Tone generator", "Ringtones", "2024", "A short tone at 1210 Hz"};
        int[] ids = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.description_text};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(expected[i], ((TextView) info.findViewById(ids[i])).getText().toString());
        }
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
    }

    @Test
    public void ringtoneNotificationAndAlarmEndInTheServiceSettingTheDefault() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        int[] entries = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < types.length; i++) {
            contextMenu(1, entries[i]);
            if (i == 0) {
                // The first time the screen asks for the storage, and the user allows it.
                ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
                assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
                shadowOf(app).grantPermissions(asked.requestedPermissions);
                screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                        new int[] {PackageManager.PERMISSION_GRANTED});
                runServices();
            }
            try (Cursor row = app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(app, types[i]),
                    null, null, null, null)) {
                assertTrue(row.moveToFirst());
                assertEquals("Ringtone 2", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
            }
        }
    }

    @Test
    public void upReturnsToTheMainScreen() {
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
