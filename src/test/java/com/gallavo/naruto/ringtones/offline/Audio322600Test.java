/*
 * Checks the Audio322600 screen from a user's side, opening it from the main screen through a
 * ScreenHost that reports a 60000 ms track length. Unlike the sibling screen tests it asserts
 * directly after each action without host.await, and calls host.settle only after refresh. State
 * is read from the AudioService the host provides, from stored preferences, and from the screen's
 * views, including the playing helper that defines the play/pause display. It also checks the
 * rebuilt playlist object after refresh and the default-sound titles set from the context menu.
 */
package com.gallavo.naruto.ringtones.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.media.RingtoneManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The screen as a user reaches and uses it: opened from the main screen, with the real services behind it. */
@RunWith(RobolectricTestRunner.class)
public class Audio322600Test {

    /**
     * The 60000 here is what the seek bar maximum and the "1:00" total time are checked against.
     */
    private final ScreenHost host = new ScreenHost(60000);
    /**
     * Fetched once per test object, so state checks read the same service the screen drives.
     */
    private final AudioService playback = host.audio.get();
    private Audio322600 screen;

    @Before
    public void openFromTheMainScreen() {
        // No wait follows opening; the first test counts the list items at once.
        screen = host.open(Audio322600.class, R.string.Audio322600_activity_title);
    }

    private boolean playing() {
        // Playing means play is GONE, not merely hidden, and pause is shown; the pause test
        // expects this to turn false.
        return screen.findViewById(R.id.play).getVisibility() == View.GONE && host.shows(R.id.pause);
    }

    @Test
    public void theListShowsItsTracksOnceTheManagerHasBuiltThem() {
        // Two items in the adapter and the two row texts confirm the manager's list reached the
        // screen.
        assertEquals(2, host.list().getAdapter().getItemCount());
        assertEquals("Ringtone 1", ((TextView) host.row(0)).getText().toString());
        assertEquals("Ringtone 2", ((TextView) host.row(1)).getText().toString());
    }

    @Test
    public void aTapPlaysTheTrack() {
        host.tap(host.row(1));
        assertEquals(AudioService.State.Playing, playback.getState());
        assertEquals("Ringtone 2", host.text(R.id.track_title));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(60000, seekBar.getMax());
        // 60000 ms is 60 s, shown as "1:00".
        assertEquals("1:00", host.text(R.id.time_total));
        assertTrue(playing());
    }

    @Test
    public void pauseThenPlayResumesTheTrack() {
        host.tap(host.row(0));
        host.tap(R.id.pause);
        assertEquals(AudioService.State.Paused, playback.getState());
        // After pause the play/pause display must no longer match the playing pattern.
        assertFalse(playing());
        host.tap(R.id.play);
        assertEquals(AudioService.State.Playing, playback.getState());
        assertEquals("Ringtone 1", host.text(R.id.track_title));
        assertTrue(playing());
    }

    @Test
    public void nextAndPreviousChangeTheTrack() {
        host.tap(host.row(0));
        host.tap(R.id.next);
        assertEquals("Ringtone 2", host.text(R.id.track_title));
        host.tap(R.id.prev);
        assertEquals("Ringtone 1", host.text(R.id.track_title));
        // After next then previous, the first track is shown and still playing.
        assertTrue(playing());
    }

    /**
     * Looks the view up on each call, so each check reads the current indicator state.
     */
    private ImageView indicator(int id) {
        return (ImageView) screen.findViewById(id);
    }

    @Test
    public void shuffleAndRepeatButtonsAndMenuChangeTheModeItsIndicatorAndPreference() {
        // Baseline tint before any change; switching shuffle off must restore it.
        ColorFilter off = indicator(R.id.indicator_shuffle).getColorFilter();
        host.tap(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", host.stored("PLAYLIST_MODE"));
        // Here the shuffle mode is read from the service itself rather than from its playlist.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playback.getShuffleMode());
        assertNotEquals(off, indicator(R.id.indicator_shuffle).getColorFilter());
        host.menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", host.stored("PLAYLIST_MODE"));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playback.getShuffleMode());
        assertEquals(off, indicator(R.id.indicator_shuffle).getColorFilter());

        host.tap(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", host.stored("REPEAT_MODE"));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playback.getRepeatMode());
        // One tap from the starting mode yields ONE_TRACK and the repeat-one icon, identified by
        // its source resource.
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(indicator(R.id.indicator_repeat).getDrawable()).getCreatedFromResId());
        host.menu(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", host.stored("REPEAT_MODE"));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playback.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp,
                shadowOf(indicator(R.id.indicator_repeat).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void shareFromTheMenuAndTheContextMenuSendsTheTrackText() {
        host.tap(host.row(0));
        host.menu(R.id.share);
        assertEquals("Listening to Ringtone 1", host.shared());
        host.contextMenu(1, R.string.audio_context_menu_share);
        // For this screen the context-menu share lists album before artist, then the year.
        assertEquals("Listening to Ringtone 2 (Ringtones, Tone generator, 2024)", host.shared());
    }

    @Test
    public void refreshExpandsTheListAgain() {
        // Kept to prove refresh installs a new Playlist object instead of changing this one.
        Playlist before = Audio322600_PlaylistManager.getCurrentPlaylist();
        // Clicking refresh must start the manager with its EXPAND action before the host settles.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        Intent expand = shadowOf(host.app).peekNextStartedService();
        assertEquals("com.gallavo.naruto.ringtones.offline.Audio322600.PlaylistManager.action.EXPAND", expand.getAction());
        // Lets the rebuild finish so the manager's current playlist and the adapter can be
        // compared.
        host.settle();
        Playlist after = Audio322600_PlaylistManager.getCurrentPlaylist();
        assertNotSame(before, after);
        // The adapter must hand out the very item of the new playlist, showing it was switched to
        // the rebuilt list.
        assertSame(after.getItem(1), ((PlaylistAdapter) host.list().getAdapter()).getItem(1));
    }

    @Test
    public void theTrackInfoEntryShowsTheTitleDescriptionAndTags() throws Exception {
        host.contextMenu(0, R.string.audio_context_menu_track_info);
        // The info dialog is obtained from the host after the context-menu choice.
        Dialog info = host.trackInfo();
        assertTrue(info.isShowing());
        // Expected texts line up index by index with the view ids below.
        String[] expected = {"Ringtone 1", "Tone generator", "Ringtones", "2024", "A short tone at 1210 Hz"};
        int[] ids = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.description_text};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(expected[i], ((TextView) info.findViewById(ids[i])).getText().toString());
        }
        // The shoutcast heading stays gone for these tracks.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
    }

    @Test
    public void ringtoneNotificationAndAlarmEndInTheServiceSettingTheDefault() {
        int[] entries = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < types.length; i++) {
            // Every entry uses row 1, so each of the three defaults must end up titled "Ringtone
            // 2".
            host.contextMenu(1, entries[i]);
            if (i == 0) {
                // The first time the screen asks for the storage, and the user allows it.
                host.grantStorage();
            }
            // Checked right away, since this test has no wait between the choice and the default.
            assertEquals("Ringtone 2", host.defaultTitle(types[i]));
        }
    }

    @Test
    public void upReturnsToTheMainScreen() {
        host.menu(android.R.id.home);
        // Up starts MainActivity and finishes this screen.
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
