/*
 * Exercises the Audio322598 screen end to end under Robolectric, opening it from the main screen
 * through a ScreenHost and acting through taps, toolbar menu and context-menu entries. After each
 * action the tests check the views, the stored preferences and the AudioService the host exposes.
 * The @Before step waits until two track titles are listed, so every test starts from a built
 * list. tapRow adds a wait for playback, so later steps see a playing service. The screen and
 * service update after the triggering call, so most checks go through host.await with a condition
 * instead of asserting at once.
 */
package com.gallavo.naruto.ringtones.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.media.RingtoneManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Audio322598 as a user meets it: opened from the main screen and run against the real services. */
@RunWith(RobolectricTestRunner.class)
public class Audio322598Test {

    /**
     * Package prefix that the screen's service action names start with; the refresh test appends
     * the manager's EXPAND action to it.
     */
    private static final String PREFIX = "com.gallavo.naruto.ringtones.offline.";

    /**
     * The 3000 given here comes back as the seek bar maximum and as the total time "0:03" (3000 ms
     * is 3 s), so this value and those assertions must change together.
     */
    private final ScreenHost host = new ScreenHost(3000);
    /**
     * Read once when the test object is built, so every test checks the same service instance the
     * host hands out.
     */
    private final AudioService audioService = host.audio.get();
    private Audio322598 screen;

    @Before
    public void openFromTheMainScreen() throws Exception {
        screen = host.open(Audio322598.class, R.string.Audio322598_activity_title);
        // The list fills only after the playlist manager has built it; without this wait a test
        // could see an empty list.
        host.await(() -> host.titles().size() == 2);
    }

    private void tapRow(int position) throws Exception {
        host.tap(host.row(position));
        // Waiting for playback keeps callers from reading the now-playing views before the service
        // has started the track.
        host.await(audioService::isPlaying);
    }

    @Test
    public void theListShowsItsTracksOnceTheManagerHasBuiltIt() {
        assertEquals(Arrays.asList("Ringtone 1", "Ringtone 2"), host.titles());
        // A filled list is not enough on its own: the manager must also report its status as
        // SAVED.
        assertEquals(PlaylistStatus.SAVED, Audio322598_PlaylistManager.getStatus(screen));
    }

    @Test
    public void aTapPlaysTheTrack() throws Exception {
        tapRow(1);
        // The title view updates after playback has started, so it is awaited on top of tapRow's
        // wait.
        host.await(() -> host.text(R.id.track_title).equals("Ringtone 2"));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(3000, seekBar.getMax());
        // The total time is minutes and two-digit seconds: 3000 ms gives "0:03".
        assertEquals("0:03", host.text(R.id.time_total));
        assertTrue(host.shows(R.id.pause));
        assertFalse(host.shows(R.id.play));
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes() throws Exception {
        tapRow(0);
        host.tap(R.id.pause);
        host.await(audioService::isPaused);
        assertTrue(host.shows(R.id.play));
        // While paused, the current time must become hidden at some point; after resuming, the
        // next check needs it visible again.
        host.await(() -> !host.shows(R.id.time_current));
        host.tap(R.id.play);
        host.await(audioService::isPlaying);
        assertTrue(host.shows(R.id.pause) && host.shows(R.id.time_current));
        assertEquals("Ringtone 1", host.text(R.id.track_title));
    }

    @Test
    public void nextAndPreviousMoveThroughTheList() throws Exception {
        tapRow(0);
        host.tap(R.id.next);
        host.await(() -> host.text(R.id.track_title).equals("Ringtone 2") && audioService.isPlaying());
        host.tap(R.id.prev);
        host.await(() -> host.text(R.id.track_title).equals("Ringtone 1") && audioService.isPlaying());
        // Next then previous must put the playlist back at index 0, not only show the same title.
        assertEquals(0, audioService.getPlaylist().getCurrentIndex());
    }

    @Test
    public void shuffleAndRepeatChangeTheModeItsIndicatorAndThePreference() throws Exception {
        ImageButton shuffle = (ImageButton) screen.findViewById(R.id.indicator_shuffle);
        ImageButton repeat = (ImageButton) screen.findViewById(R.id.indicator_repeat);
        // Captured before any tap as the sequential baseline; switching shuffle off must bring
        // back exactly this filter.
        Object sequentialTint = shuffle.getColorFilter();
        host.tap(R.id.indicator_shuffle);
        // Each mode change is checked three ways: the stored preference string, the mode in the
        // service, and the indicator's look.
        assertEquals("SHUFFLE", host.stored("PLAYLIST_MODE"));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audioService.getPlaylist().shuffleMode);
        assertNotEquals(sequentialTint, shuffle.getColorFilter());
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        host.menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", host.stored("PLAYLIST_MODE"));
        assertEquals(sequentialTint, shuffle.getColorFilter());

        // One tap on the repeat indicator from the starting mode must give ONE_TRACK; the menu
        // entry then sets ALL_TRACKS directly.
        host.tap(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", host.stored("REPEAT_MODE"));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audioService.getRepeatMode());
        // The icon is identified by the resource it was created from, which tells the repeat-one
        // image from the repeat-all one.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        host.menu(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", host.stored("REPEAT_MODE"));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void shareSendsTheTrackText() throws Exception {
        tapRow(0);
        host.menu(R.id.share);
        // The toolbar share sends only the title; the context-menu share for row 1 adds artist,
        // album and year in brackets.
        assertEquals("Listening to Ringtone 1", host.shared());
        host.contextMenu(1, R.string.audio_context_menu_share);
        assertEquals("Listening to Ringtone 2 (Tone generator, Ringtones, 2024)", host.shared());
    }

    @Test
    public void refreshExpandsTheListAgain() throws Exception {
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // Selecting refresh must both expand the item's action view and start the manager's EXPAND
        // service.
        screen.onOptionsItemSelected(refresh);
        assertTrue(MenuItemCompat.isActionViewExpanded(refresh));
        assertEquals(PREFIX + "Audio322598.PlaylistManager.action.EXPAND", shadowOf(host.app).peekNextStartedService().getAction());
        // The action view collapses once the rebuild is done; only then are the SAVED status and
        // the two titles checked.
        host.await(() -> !MenuItemCompat.isActionViewExpanded(refresh));
        assertEquals(PlaylistStatus.SAVED, Audio322598_PlaylistManager.getStatus(screen));
        assertEquals(Arrays.asList("Ringtone 1", "Ringtone 2"), host.titles());
    }

    @Test
    public void trackInfoShowsTheTitleDescriptionAndTags() throws Exception {
        host.contextMenu(1, R.string.audio_context_menu_track_info);
        // The dialog appears after the menu call returns, so both the screen's flag and the
        // dialog's visibility are awaited.
        host.await(() -> screen.showingTrackInfo && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Ringtone 2", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A short tone at 880 Hz", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
        assertEquals("Tone generator", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Ringtones", ((TextView) dialog.findViewById(R.id.album_text)).getText().toString());
        assertEquals("2024", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
        // The shoutcast field must stay hidden for these tracks.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void ringtoneNotificationAndAlarmEndInTheDefaultSound() throws Exception {
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        int[] entries = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound};
        // Sets the write-settings app op to MODE_ERRORED, a denied state, so the first entry has
        // to go through the settings grant.
        host.writeSettings(AppOpsManager.MODE_ERRORED);
        for (int i = 0; i < types.length; i++) {
            // i % 2 picks rows 0, 1, 0 for ringtone, notification and alarm, so both rows are
            // used.
            host.contextMenu(i % 2, entries[i]);
            // Only the first entry meets the permission requests; once both are granted, the later
            // entries go straight through.
            if (i == 0) {
                // The user agrees, allows the app to change system settings, then the storage access.
                host.allowWriteSettings();
                host.grantStorage();
            }
            int type = types[i];
            // The loop index is copied to a final local so the lambda can use it; each type's
            // default becomes non-null once the screen has set it.
            host.await(() -> RingtoneManager.getActualDefaultRingtoneUri(host.app, type) != null);
        }
    }

    @Test
    public void upReturnsToTheMainScreen() {
        host.menu(android.R.id.home);
        // Up must both start MainActivity and finish this screen.
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
