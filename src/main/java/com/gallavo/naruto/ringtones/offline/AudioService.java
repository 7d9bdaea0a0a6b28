/*
 * Owns one MediaPlayer and drives it through the Stopped, Preparing, Playing and Paused states for
 * the tracks of the playlist a screen has set. Commands arrive as start intents. open releases any
 * old player, announces the track, and prepares a new player asynchronously; onPrepared then
 * starts it, and onCompletion and onError choose the next step. Every state change and track
 * change goes out as a broadcast in the default category, which is how screens follow playback.
 * Position and duration calls reach the player only while trackLoaded is set.
 */
package com.gallavo.naruto.ringtones.offline;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;

import java.io.IOException;

/**
 * Bound and started service that plays the playlist a screen hands it. The screens bind it, give it
 * their playlist with setPlaylist, send the play, pause, stop, previous and next actions with
 * startService, and follow it through its broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum State { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PLAY = "com.gallavo.naruto.ringtones.offline.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.gallavo.naruto.ringtones.offline.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.gallavo.naruto.ringtones.offline.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.gallavo.naruto.ringtones.offline.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.gallavo.naruto.ringtones.offline.audio.action.NEXT";
    private static final String BROADCAST_ERROR = "com.gallavo.naruto.ringtones.offline.broadcast.ERROR";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.gallavo.naruto.ringtones.offline.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.gallavo.naruto.ringtones.offline.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_STATE_CHANGED = "com.gallavo.naruto.ringtones.offline.broadcast.STATE_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.gallavo.naruto.ringtones.offline.broadcast.TRACK_CHANGED";
    private static final String EXTRA_ERROR_MESSAGE = "com.gallavo.naruto.ringtones.offline.extra.ERROR_MESSAGE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.gallavo.naruto.ringtones.offline.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "com.gallavo.naruto.ringtones.offline.extra.SEEK_POSITION";
    private static final String EXTRA_STATE = "com.gallavo.naruto.ringtones.offline.extra.STATE";
    private static final String EXTRA_TRACK_INDEX = "com.gallavo.naruto.ringtones.offline.extra.TRACK_INDEX";

    /** Where a newly opened track starts, in milliseconds, when auto-start lets it resume. */
    int resumePosition;
    private boolean autoStart;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * Set in onPrepared and cleared by releasePlayer; guards every call that needs a prepared
     * player.
     */
    private boolean trackLoaded;
    private State state = State.Stopped;
    /**
     * Starts empty and becomes the title of each track opened.
     */
    private String nowPlayingText = "";

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service, through which screens call the public
        // methods.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
        } else if (ACTION_PAUSE.equals(action)) {
            // Pausing happens only from Playing; a track still preparing is not paused.
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
            playlist.previous();
            open(playlist.getCurrentItem());
        } else if (ACTION_NEXT.equals(action) && playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            open(playlist.getCurrentItem());
        }
        // Not recreated if killed; playback only starts again on a new command.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    /** A TRACK_INDEX of -1 plays the playlist's current track; play on the paused track resumes it. */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            index = playlist.getCurrentIndex();
        }
        // An index out of range leaves playback untouched.
        if (!playlist.isValidIndex(index)) {
            return;
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        // Resumes only when paused on a track with the same uri; every other case, including
        // playing that same track, reopens it from the start.
        if (state == State.Paused && AudioItem.areSame(item, currentItem)) {
            player.start();
            setState(State.Playing);
        } else {
            open(item);
        }
    }

    /** The now-playing text is set before Preparing is sent, so the screens can show it then. */
    private void open(AudioItem item) {
        // The old player is always released first, so at most one exists.
        releasePlayer();
        // Set before anything can fail, so fail can name this track in its message.
        currentItem = item;
        // A null item stops playback without building a player.
        if (item == null) {
            setState(State.Stopped);
            return;
        }
        nowPlayingText = item.title;
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
        setState(State.Preparing);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Example: folder "tracks" and uri "a.mp3" give "tracks/a.mp3"; an empty or null
                // folder leaves "a.mp3".
                String path = folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri;
                // openFd works only on assets stored uncompressed.
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // Closed right after setDataSource, once the player holds the source.
                descriptor.close();
            } else {
                player.setDataSource(this, Uri.parse(item.uri));
            }
            // Returns at once; onPrepared or onError follows later on the main thread.
            player.prepareAsync();
        } catch (IOException e) {
            // A source that cannot be opened ends in Stopped, followed by an ERROR broadcast.
            fail();
        }
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
    }

    /** Stopped comes first and ERROR after it, so the screens keep the message shown. */
    private void fail() {
        stop();
        // currentItem is non-null here, because open returns before building a player when the
        // item is null.
        String message = getString(R.string.unable_to_play_track, currentItem.title);
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even when there is no player, so duration and position read -1 until the next
        // onPrepared.
        trackLoaded = false;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        trackLoaded = true;
        // Seeks only with autoStart on and a position above zero; otherwise the track starts from
        // its beginning.
        if (autoStart && resumePosition > 0) {
            player.seekTo(resumePosition);
        }
        player.start();
        setState(State.Playing);
    }

    /** Repeat one plays the track again; repeat off stops after the last track; otherwise the list moves on. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (playlist == null) {
            stop();
        } else if (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            // Reopening builds a fresh player and prepares the same item again.
            open(currentItem);
        } else if (playlist.repeatMode == Playlist.RepeatMode.OFF && playlist.getCurrentIndex() == playlist.size() - 1) {
            stop();
        } else {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            open(playlist.getCurrentItem());
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Returning true tells MediaPlayer the error is handled, so onCompletion is not called as
        // well.
        return true;
    }

    private void setState(State newState) {
        state = newState;
        // The state travels as its enum name, for example "Paused".
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()));
    }

    private void broadcast(Intent intent) {
        // Every broadcast gets the default category, so receivers filtering on it match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Only the list is swapped; the track being played goes on. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoStart(boolean autoStart) {
        // Only read in onPrepared, so the setting applies to tracks prepared after this call.
        this.autoStart = autoStart;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** True while a remote track, rather than a local file, is loading, playing or paused. */
    public boolean isStreaming() {
        // Live streams count too, since isRemote is true for every non-asset type.
        return state != State.Stopped && currentItem != null && currentItem.isRemote();
    }

    public boolean isTrackLoaded() {
        return trackLoaded;
    }

    public int getDuration() {
        // -1 means there is no prepared track, not a length.
        return trackLoaded ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return trackLoaded ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (trackLoaded) {
            player.seekTo(position);
            // Before a track is loaded the seek is dropped and nothing is broadcast.
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist the defaults are SEQUENTIAL and OFF.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /** The mode goes to the playlist being played, whose end of track it decides. */
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // Without a playlist the mode is dropped, and getRepeatMode keeps returning OFF.
            playlist.repeatMode = repeatMode;
        }
    }
}
