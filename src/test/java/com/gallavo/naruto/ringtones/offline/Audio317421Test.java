/*
 * Drives the Audio317421 screen through a ScreenHost, which opens it from the main screen. Through
 * the host the tests tap rows and buttons, pick menu and context-menu entries, and read back
 * stored preferences, shared text and default sounds. Each test starts from a freshly opened
 * screen and the AudioService the host holds. Assertions therefore check both what the views show
 * and the service's own state. The list holds three tracks, titled Ringtone 1 to Ringtone 3.
 */
package com.gallavo.naruto.ringtones.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.media.RingtoneManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The first playlist screen as a user reaches and uses it: from the main screen, with the real services. */
@RunWith(RobolectricTestRunner.class)
public class Audio317421Test {

    /**
     * Passed to the host and expected as the seek bar maximum once a track plays. 60000 ms shows
     * as 1:00 in the screen's m:ss format.
     */
    static final int TRACK_MILLIS = 60000;

    private final ScreenHost host = new ScreenHost(TRACK_MILLIS);
    private Audio317421 screen;
    private AudioService service;

    @Before
    public void openTheScreenFromTheMainScreen() {
        screen = host.open(Audio317421.class, R.string.Audio317421_activity_title);
        // Taken once the screen is open; tests compare its playlist and state with what the screen
        // shows.
        service = host.audio.get();
    }

    @Test
    public void theListShowsItsTracksOnceTheManagerHasBuiltIt() {
        assertEquals("Ringtones 1", screen.getSupportActionBar().getTitle());
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        for (int i = 0; i < 3; i++) {
            assertEquals("Ringtone " + (i + 1), ((TextView) host.row(i)).getText());
        }
        assertEquals(PlaylistStatus.SAVED, Audio317421_PlaylistManager.getStatus(screen));
        assertSame(Audio317421_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
    }

    @Test
    public void aTapPlaysTheTrack() {
        host.tap(host.row(1));
        assertSame(AudioService.State.Playing, service.getState());
        assertEquals("Ringtone 2", host.text(R.id.track_title));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(TRACK_MILLIS, seekBar.getMax());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertTrue(host.row(1).isActivated());
    }

    @Test
    public void pauseAndPlayAgain() {
        host.tap(host.row(0));
        host.tap(R.id.pause);
        assertSame(AudioService.State.Paused, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        int pausedAt = service.getCurrentPosition();
        host.tap(R.id.play);
        assertSame(AudioService.State.Playing, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertTrue(service.getCurrentPosition() >= pausedAt && pausedAt > 0);
    }

    @Test
    public void nextAndPreviousChangeTheTrack() {
        host.tap(host.row(0));
        host.tap(R.id.next);
        assertEquals("Ringtone 2", host.text(R.id.track_title));
        host.tap(R.id.prev);
        assertEquals("Ringtone 1", host.text(R.id.track_title));
        assertSame(AudioService.State.Playing, service.getState());
    }

    @Test
    public void shuffleAndRepeatButtonsAndMenuEntriesChangeTheMode() {
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        Object inactive = shuffle.getColorFilter();
        host.tap(shuffle);
        assertEquals("SHUFFLE", host.stored("PLAYLIST_MODE"));
        assertSame(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        assertNotEquals(inactive, shuffle.getColorFilter());
        host.menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", host.stored("PLAYLIST_MODE"));
        assertEquals(inactive, shuffle.getColorFilter());

        host.tap(repeat);
        assertEquals("ONE_TRACK", host.stored("REPEAT_MODE"));
        assertSame(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        host.menu(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", host.stored("REPEAT_MODE"));
        assertSame(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void shareSendsTheTrackText() {
        host.tap(host.row(0));
        host.menu(R.id.share);
        assertEquals("Listening to Ringtone 1", host.shared());
        host.contextMenu(1, R.string.audio_context_menu_share);
        assertEquals("Listening to Ringtone 2 (Ringtones, Tone generator, 2024)", host.shared());
    }

    @Test
    public void refreshExpandsTheListAgain() {
        Playlist before = service.getPlaylist();
        host.menu(R.id.refresh);
        assertNotSame(before, Audio317421_PlaylistManager.getCurrentPlaylist());
        assertSame(Audio317421_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void trackInfoShowsTheTitleDescriptionAndTags() throws Exception {
        host.contextMenu(2, R.string.audio_context_menu_track_info);
        Dialog dialog = host.trackInfo();
        assertTrue(dialog.isShowing());
        assertEquals("Ringtone 3", ((TextView) dialog.findViewById(R.id.title_text)).getText());
        assertEquals("A short tone at 1430 Hz", ((TextView) dialog.findViewById(R.id.description_text)).getText());
        assertEquals("Tone generator", ((TextView) dialog.findViewById(R.id.artist_text)).getText());
        assertEquals("Ringtones", ((TextView) dialog.findViewById(R.id.album_text)).getText());
        assertEquals("2024", ((TextView) dialog.findViewById(R.id.year_text)).getText());
    }

    @Test
    public void ringtoneNotificationAndAlarmBecomeTheDefaultSound() {
        int[] entries = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        host.writeSettings(AppOpsManager.MODE_ERRORED);
        for (int i = 0; i < entries.length; i++) {
            host.contextMenu(i, entries[i]);
            if (i == 0) {
                // The user answers the two requests: system settings first, then the storage permission.
                host.allowWriteSettings();
                host.grantStorage();
            }
            assertEquals("Ringtone " + (i + 1), host.defaultTitle(types[i]));
        }
    }

    @Test
    public void upReturnsToTheMainScreen() {
        host.menu(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
