/*
 * Tests AudioService directly, the way a screen uses it: the service is created, bound for its
 * instance, handed a playlist built from resources, and then sent action intents. Robolectric's
 * MediaPlayer shadow gives every source a 3000 ms duration, and the main looper is advanced by
 * hand, so preparing, playing and track ends happen only when time is moved on. Results are read
 * from the service's state and from the broadcasts it sent, reduced by helpers to state names or
 * action words.
 */
package com.gallavo.naruto.ringtones.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Drives the service as a screen does: bind, hand over the playlist, then send the action intents. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String PREFIX = "com.gallavo.naruto.ringtones.offline.";
    /**
     * Track length fed to the media player shadow and checked against getDuration; advancing by it
     * reaches a track's end.
     */
    private static final int TRACK_MILLIS = 3000;

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void bindAndHandOverAPlaylist() {
        // MediaInfo takes the duration and a 100 ms preparation delay, so prepare completes within
        // send's 500 ms advance.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 100));
        controller = Robolectric.buildService(AudioService.class).create();
        Intent start = new Intent(PREFIX + "audio.action.START", null, app, AudioService.class);
        // The binder's serviceRef yields the service itself, so tests can call it directly besides
        // sending intents.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).serviceRef.get();
        playlist = new Playlist.PlaylistExpander(app).fromResources(app, R.array.Audio317421_track_files,
                R.array.Audio317421_track_titles, R.array.Audio317421_track_descriptions, R.array.Audio317421_track_types).build();
        // Handed over before any action, as a screen does, with the resume position and auto start
        // set to fixed values.
        service.setPlaylist(playlist);
        service.resumePosition = 0;
        service.setAutoStart(false);
    }

    /**
     * An index of -1 is sent for actions that take no track, such as pause, next and previous.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(action, null, app, service.getClass());
        intent.putExtra(PREFIX + "extra.TRACK_INDEX", index);
        controller.withIntent(intent).startCommand(0, 1);
        // Runs the work the command queued, including the 100 ms preparation, before the caller
        // checks.
        advance(500);
    }

    private void advance(int millis) {
        // Runs main-looper tasks due within the given time; playback progress and track ends
        // depend on it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Every broadcast so far: a state change as its STATE name, any other as its action's last word. */
    private List<String> broadcasts() {
        List<String> sent = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            String state = intent.getStringExtra(PREFIX + "extra.STATE");
            // Taking the text after the last dot turns an action such as "x.y.ERROR" into "ERROR";
            // with no dot, -1 + 1 keeps the whole string.
            sent.add(state != null ? state : intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return sent;
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.hasExtra(PREFIX + "extra.STATE")) {
                states.add(intent.getStringExtra(PREFIX + "extra.STATE"));
            }
        }
        return states;
    }

    @Test
    public void playingATrackPreparesThenPlaysWithItsTitle() {
        send(service.getPlayAction(), 1);
        // Order matters: the title is announced, then preparing, the track change, and playing.
        assertEquals(List.of("NOW_PLAYING_TEXT_CHANGED", "Preparing", "TRACK_CHANGED", "Playing"), broadcasts());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals(playlist.getItem(1).title, service.getNowPlayingText());
        assertTrue(service.isPlaying() && service.isTrackLoaded());
        assertEquals(TRACK_MILLIS, service.getDuration());
    }

    @Test
    public void playAfterPauseResumesWhereItPaused() {
        send(service.getPlayAction(), 0);
        // 1000 ms of play means the paused position must be at least 1000.
        advance(1000);
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        int pausedAt = service.getCurrentPosition();
        // Play with no index resumes the current track, and its position must not go back before
        // the pause point.
        send(service.getPlayAction(), -1);
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing"), states());
        assertTrue(service.getCurrentPosition() >= pausedAt && pausedAt >= 1000);
    }

    @Test
    public void nextAndPreviousChangeTheTrack() {
        send(service.getPlayAction(), 0);
        send(service.getNextAction(), -1);
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals(playlist.getItem(1).title, service.getNowPlayingText());
        send(service.getPreviousAction(), -1);
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertTrue(service.isPlaying());
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        // Playing the last item makes the repeat mode decide what follows its end.
        int last = playlist.size() - 1;
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), last);
        // With repeat OFF, reaching the end of the last track stops the service.
        advance(TRACK_MILLIS);
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), last);
        advance(TRACK_MILLIS);
        assertTrue(service.isPlaying());
        assertSame(playlist.getItem(last), service.getCurrentItem());

        // Set while the last track is playing, so its end wraps the playlist round to item 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        advance(TRACK_MILLIS);
        assertTrue(service.isPlaying());
        assertSame(playlist.getItem(0), service.getCurrentItem());
    }

    @Test
    public void aMissingFileStopsThenReportsAnError() {
        // Pointing the folder at a missing location makes preparing fail, so the service stops and
        // reports an error.
        playlist.folder = "missing";
        send(service.getPlayAction(), 0);
        List<String> sent = broadcasts();
        assertEquals(List.of("Preparing", "Stopped"), states());
        assertEquals("ERROR", sent.get(sent.size() - 1));
        // broadcasts() keeps one entry per intent in order, so its last index is also the last
        // broadcast intent, whose message names the track.
        assertEquals(app.getString(R.string.unable_to_play_track, playlist.getItem(0).title),
                shadowOf(app).getBroadcastIntents().get(sent.size() - 1).getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
    }
}
