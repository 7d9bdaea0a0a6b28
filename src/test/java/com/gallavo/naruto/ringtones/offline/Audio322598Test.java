package com.gallavo.naruto.ringtones.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Audio322598 as a user meets it: opened from the main screen and run against the real services. */
@RunWith(RobolectricTestRunner.class)
public class Audio322598Test {

    private static final String PREFIX = "com.gallavo.naruto.ringtones.offline.";

    private final Application app = RuntimeEnvironment.getApplication();
    /** One instance of each started service, as Android keeps them. */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private AudioService audioService;
    private Audio322598 screen;

    @Before
    public void openFromTheMainScreen() throws Exception {
        // The host's part: the decoder knows every track and reads its tags, and storage is mounted.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 100));
        DataSource.setFileDescriptorTransform((fd, offset) -> "track");
        ShadowMediaMetadataRetriever.addMetadata("track", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone generator");
        ShadowMediaMetadataRetriever.addMetadata("track", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Ringtones");
        ShadowMediaMetadataRetriever.addMetadata("track", MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ServiceController<AudioService> playback = Robolectric.buildService(AudioService.class).create();
        services.put(AudioService.class.getName(), playback);
        audioService = playback.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(new Intent(PREFIX + "audio.action.START")));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView entries = (ListView) main.findViewById(R.id.entries);
        int entry = Arrays.asList(app.getResources().getStringArray(R.array.main_screen_classes))
                .indexOf(Audio322598.class.getName());
        assertEquals(app.getString(R.string.Audio322598_activity_title), entries.getAdapter().getItem(entry).toString());
        shadowOf(entries).performItemClick(entry);
        screen = Robolectric.buildActivity(Audio322598.class, shadowOf(main).getNextStartedActivity()).setup().get();
        await(() -> rows().size() == 2);
    }

    /** Hands the started services their intents and runs the main looper until the condition holds. */
    @SuppressWarnings("unchecked")
    private void await(BooleanSupplier condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                String name = intent.getComponent().getClassName();
                if (!services.containsKey(name)) {
                    services.put(name, Robolectric.buildService((Class<Service>) Class.forName(name), intent).create());
                }
                services.get(name).withIntent(intent).startCommand(0, 1);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
        }
        fail("the screen did not get there");
    }

    private RecyclerView list() {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private List<String> rows() {
        RecyclerView list = list();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.audio_list_row_title)).getText().toString());
        }
        return titles;
    }

    private void tapRow(int position) throws Exception {
        list().findViewHolderForAdapterPosition(position).itemView.performClick();
        await(audioService::isPlaying);
    }

    /** Long-presses a row and picks the entry with the given title from the menu the screen fills. */
    private void contextMenu(int position, int title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list().findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(title))) {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        fail("no menu entry " + screen.getString(title));
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
    }

    private String textOf(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shows(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String stored(String key) {
        return app.getSharedPreferences(PREFIX + "AudioActivity", Context.MODE_PRIVATE).getString(key, null);
    }

    private String sharedText() {
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void theListShowsItsTracksOnceTheManagerHasBuiltIt() {
        assertEquals(Arrays.asList("Ringtone 1", "Ringtone 2"), rows());
        assertEquals(PlaylistStatus.SAVED, Audio322598_PlaylistManager.getStatus(screen));
    }

    @Test
    public void aTapPlaysTheTrack() throws Exception {
        tapRow(1);
        await(() -> textOf(R.id.track_title).equals("Ringtone 2"));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(3000, seekBar.getMax());
        assertEquals("0:03", textOf(R.id.time_total));
        assertTrue(shows(R.id.pause));
        assertFalse(shows(R.id.play));
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes() throws Exception {
        tapRow(0);
        click(R.id.pause);
        await(audioService::isPaused);
        assertTrue(shows(R.id.play));
        await(() -> !shows(R.id.time_current));
        click(R.id.play);
        await(audioService::isPlaying);
        assertTrue(shows(R.id.pause) && shows(R.id.time_current));
        assertEquals("Ringtone 1", textOf(R.id.track_title));
    }

    @Test
    public void nextAndPreviousMoveThroughTheList() throws Exception {
        tapRow(0);
        click(R.id.next);
        await(() -> textOf(R.id.track_title).equals("Ringtone 2") && audioService.isPlaying());
        click(R.id.prev);
        await(() -> textOf(R.id.track_title).equals("Ringtone 1") && audioService.isPlaying());
        assertEquals(0, audioService.getPlaylist().getCurrentIndex());
    }

    @Test
    public void shuffleAndRepeatChangeTheModeItsIndicatorAndThePreference() throws Exception {
        ImageButton shuffle = (ImageButton) screen.findViewById(R.id.indicator_shuffle);
        ImageButton repeat = (ImageButton) screen.findViewById(R.id.indicator_repeat);
        Object sequentialTint = shuffle.getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", stored("PLAYLIST_MODE"));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audioService.getPlaylist().shuffleMode);
        assertNotEquals(sequentialTint, shuffle.getColorFilter());
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", stored("PLAYLIST_MODE"));
        assertEquals(sequentialTint, shuffle.getColorFilter());

        click(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", stored("REPEAT_MODE"));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audioService.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", stored("REPEAT_MODE"));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void shareSendsTheTrackText() throws Exception {
        tapRow(0);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Ringtone 1", sharedText());
        contextMenu(1, R.string.audio_context_menu_share);
        assertEquals("Listening to Ringtone 2 (Tone generator, Ringtones, 2024)", sharedText());
    }

    @Test
    public void refreshExpandsTheListAgain() throws Exception {
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        assertTrue(MenuItemCompat.isActionViewExpanded(refresh));
        assertEquals(PREFIX + "Audio322598.PlaylistManager.action.EXPAND", shadowOf(app).peekNextStartedService().getAction());
        await(() -> !MenuItemCompat.isActionViewExpanded(refresh));
        assertEquals(PlaylistStatus.SAVED, Audio322598_PlaylistManager.getStatus(screen));
        assertEquals(Arrays.asList("Ringtone 1", "Ringtone 2"), rows());
    }

    @Test
    public void trackInfoShowsTheTitleDescriptionAndTags() throws Exception {
        contextMenu(1, R.string.audio_context_menu_track_info);
        await(() -> screen.showingTrackInfo && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Ringtone 2", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A short tone at 880 Hz", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
        assertEquals("Tone generator", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Ringtones", ((TextView) dialog.findViewById(R.id.album_text)).getText().toString());
        assertEquals("2024", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    private void writeSettings(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void ringtoneNotificationAndAlarmEndInTheDefaultSound() throws Exception {
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        int[] entries = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound};
        writeSettings(AppOpsManager.MODE_ERRORED);
        for (int i = 0; i < types.length; i++) {
            contextMenu(i % 2, entries[i]);
            if (i == 0) {
                // The user agrees, allows the app to change system settings, and comes back.
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
                assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
                writeSettings(AppOpsManager.MODE_ALLOWED);
                shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
                // Then allows the storage access the screen asks for.
                assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
                shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
            }
            int type = types[i];
            await(() -> RingtoneManager.getActualDefaultRingtoneUri(app, type) != null);
        }
    }

    @Test
    public void upReturnsToTheMainScreen() {
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
