/*
 * Exercises the Audio317423 screen through a ScreenHost that opens it from the main screen. The
 * tests play, pause, step, change modes, share, refresh, show track info and set default sounds
 * the way a user would. Expected titles come from the app's own string array. The service is
 * fetched from the host through service() at each check rather than kept in a field.
 */
package com.gallavo.naruto.ringtones.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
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
import org.robolectric.shadows.ShadowToast;

/** The screen as a user uses it: opened from the main screen, with the real services behind it. */
@RunWith(RobolectricTestRunner.class)
public class Audio317423Test {
    /**
     * Passed to the host; the seek bar maximum must equal it once a track plays, and it shows as
     * 0:03.
     */
    private static final int TRACK_MILLIS = 3000;

    private final ScreenHost host = new ScreenHost(TRACK_MILLIS);
    private Audio317423 screen;

    @Before
    public void startTheHost() {
        screen = host.open(Audio317423.class, R.string.Audio317423_activity_title);
    }

    private AudioService service() {
        // Read from the host on every call, so a check always sees the service the host holds at
        // that moment.
        return host.audio.get();
    }

    @Test
    public void theListShowsItsTracksOnceTheManagerHasBuiltThem() {
        RecyclerView list = host.list();
        String[] titles = host.app.getResources().getStringArray(R.array.Audio317423_track_titles);
        assertEquals(titles.length, list.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) host.row(i)).getText().toString());
        }
        assertEquals(PlaylistStatus.SAVED, Audio317423_PlaylistManager.getStatus(screen));
    }

    @Test
    public void aTapPlaysTheTrack() {
        host.tap(host.row(1));
        assertTrue(service().isPlaying());
        assertEquals("Ringtone 2", service().getCurrentItem().title);
        assertEquals("Ringtone 2", host.text(R.id.track_title));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(TRACK_MILLIS, seekBar.getMax());
        assertTrue(host.shows(R.id.pause) && !host.shows(R.id.play));
    }

    @Test
    public void pauseAndPlay() {
        host.tap(R.id.play);
        host.tap(R.id.pause);
        assertTrue(service().isPaused());
        assertTrue(host.shows(R.id.play) && !host.shows(R.id.pause));
        host.tap(R.id.play);
        assertTrue(service().isPlaying());
        assertTrue(host.shows(R.id.pause) && !host.shows(R.id.play));
    }

    @Test
    public void leavingThePausedScreenStopsTheBlinkAndComingBackStartsIt() {
        host.tap(R.id.play);
        host.tap(R.id.pause);
        assertTrue(host.blinks());
        host.lifecycle.stop();
        assertFalse(host.blinks());
        host.lifecycle.restart();
        host.settle();
        assertTrue(host.blinks());
    }

    @Test
    public void nextAndPrevious() {
        host.tap(R.id.play);
        host.tap(R.id.next);
        assertEquals("Ringtone 2", host.text(R.id.track_title));
        host.tap(R.id.prev);
        assertEquals("Ringtone 1", host.text(R.id.track_title));
        assertTrue(service().isPlaying());
    }

    @Test
    public void shuffleAndRepeatChangeTheModeItsIndicatorAndThePreference() {
        ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        Object highlight = ((ImageView) screen.findViewById(R.id.play)).getColorFilter();

        host.tap(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getPlaylist().shuffleMode);
        assertEquals(highlight, shuffle.getColorFilter());
        assertEquals("SHUFFLE", host.stored("PLAYLIST_MODE"));
        assertEquals(host.app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        host.menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getPlaylist().shuffleMode);
        assertNotEquals(highlight, shuffle.getColorFilter());
        assertEquals("SEQUENTIAL", host.stored("PLAYLIST_MODE"));

        host.tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals("ONE_TRACK", host.stored("REPEAT_MODE"));
        host.menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(highlight, repeat.getColorFilter());
        assertEquals("ALL_TRACKS", host.stored("REPEAT_MODE"));
    }

    @Test
    public void shareSendsTheTrackText() {
        host.contextMenu(1, R.string.audio_context_menu_share);
        assertEquals("Listening to Ringtone 2 (Ringtones, Tone generator, 2024)", host.shared());
        host.menu(R.id.share);
        assertEquals("Listening to Ringtone 1 (Ringtones, Tone generator, 2024)", host.shared());
        host.tap(R.id.play);
        host.menu(R.id.share);
        assertEquals("Listening to Ringtone 1", host.shared());
    }

    @Test
    public void refreshExpandsTheListAgain() {
        host.tag("2025");
        host.menu(R.id.refresh);
        assertEquals(PlaylistStatus.SAVED, Audio317423_PlaylistManager.getStatus(screen));
        host.contextMenu(0, R.string.audio_context_menu_share);
        assertEquals("Listening to Ringtone 1 (Ringtones, Tone generator, 2025)", host.shared());
    }

    @Test
    public void trackInfoShowsTitleDescriptionAndTags() throws Exception {
        host.contextMenu(1, R.string.audio_context_menu_track_info);
        Dialog dialog = host.trackInfo();
        assertTrue(dialog.isShowing());
        assertEquals("Ringtone 2", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A short tone at 660 Hz", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
        assertEquals("Tone generator", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Ringtones", ((TextView) dialog.findViewById(R.id.album_text)).getText().toString());
        assertEquals("2024", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void ringtoneNotificationAndAlarmBecomeTheDefaults() {
        // A fresh install may not write settings; the first request asks for both permissions,
        // and the user grants them.
        host.writeSettings(AppOpsManager.MODE_DEFAULT);
        host.contextMenu(0, R.string.audio_context_menu_ringtone);
        host.allowWriteSettings();
        host.grantStorage();

        host.contextMenu(1, R.string.audio_context_menu_notification_sound);
        host.contextMenu(1, R.string.audio_context_menu_alarm_sound);
        assertEquals("Ringtone 1", host.defaultTitle(RingtoneManager.TYPE_RINGTONE));
        assertEquals("Ringtone 2", host.defaultTitle(RingtoneManager.TYPE_NOTIFICATION));
        assertEquals("Ringtone 2", host.defaultTitle(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void upReturnsToTheMainScreen() {
        host.menu(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }
}
