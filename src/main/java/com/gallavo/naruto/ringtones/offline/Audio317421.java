/*
 * Runs a screen that lists audio tracks and plays them through a bound AudioService, with play,
 * pause, seek, previous, next, shuffle and repeat controls and per-track context actions. The
 * playlist comes either straight from resource arrays or through the Audio317421_PlaylistManager
 * service. That service loads or expands the list and reports back with broadcasts to
 * PlaylistManagerReceiver, which attaches the result to AudioService and the adapter. Playback
 * changes come back as AudioService broadcasts that redraw the seek bar, title and buttons, and
 * shuffle and repeat choices are stored in shared preferences and pushed to both the local and the
 * service's playlist. onStart binds the service and registers the receivers; onStop saves, unbinds
 * and unregisters them, so the screen only reacts while it is started.
 */
package com.gallavo.naruto.ringtones.offline;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio317421 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemSelectedListener, PlaylistAdapter.OnItemLongClickListener {

    /**
     * Named preferences file holding only the shuffle and repeat modes. getShuffleMode and
     * getRepeatMode read it, and setPlaylistMode and setRepeatMode write it. It is separate from
     * the activity's own getPreferences file, which saveListState and refreshAdapter use for the
     * list position.
     */
    private static final String PREFS_AUDIO =
        "com.gallavo.naruto.ringtones.offline.AudioActivity";
    private static final String PREF_AUDIO_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_AUDIO_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Keys into the activity's own preferences, written together by saveListState. refreshAdapter
     * reads KEY_LIST_INDEX back to scroll the list to where the user left it.
     */
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";
    // Track info support
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Bundle keys written in onSaveInstanceState and read in onCreate, so an open or pending track
     * info dialog and its text survive the activity being recreated, for example on rotation.
     */
    private static final String KEY_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Context menu group ids. onCreateItemContextMenu stores the track index as each entry's item
     * id, so onContextItemSelected switches on the group to pick the action and reads the index
     * back from getItemId.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_GET_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD = 11;
    private static final int MENU_GROUP_PLAY = 12;
    private static final int MENU_GROUP_REMOVE = 13;
    private static final int MENU_GROUP_LIST_PLAY = 14;
    private static final int MENU_GROUP_LIST_PLAY_NOW = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 18;
    private static final int MENU_GROUP_DELETE_FILE = 19;

    /**
     * Ids passed to showDialog; onCreateDialog builds each dialog once and onPrepareDialog refills
     * it on every showing.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_WAITING_TRACK_INFO = 3;

    /**
     * PERMISSION_* codes serve twice: as the ringtone kind passed to setRingtoneWithPermission and
     * as the requestPermissions request code, so onRequestPermissionsResult can map a grant back
     * to a RingtoneManager type. The write-settings code is 50, apart from 1 to 3, so
     * onActivityResult can tell the settings screen's result from the others.
     */
    private static final int CHANGE_WRITE_SETTINGS_REQUEST_CODE = 50;
    private static final int PERMISSION_RINGTONE_REQUEST_CODE = 1;
    private static final int PERMISSION_NOTIFICATION_REQUEST_CODE = 2;
    private static final int PERMISSION_ALARM_REQUEST_CODE = 3;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in every onPause.
     */
    private boolean retainingConfig;
    /**
     * Toggled by blinkTask on each tick; it decides whether the next tick shows or hides the
     * current-time label.
     */
    private boolean blinkVisible = false;
    private static boolean firstRun = true;
    /**
     * Created on the thread that builds the activity, the main thread. showTrackInfo and
     * onPrepareDialog post work through it, so track info callbacks that may run elsewhere touch
     * views only on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();
    /**
     * Background pass that syncs cache entries with the playlist; onStop cancels it and drops the
     * reference.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Set in onServiceConnected and cleared only in onDestroy, not on disconnect. Most callers
     * check it for null first, because it stays null until the first bind completes.
     */
    private AudioService audioService;

    /**
     * "Audio".toLowerCase() is "audio", so this always returns "audio_event".
     */
    private static String getEventSuffix() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Text for the track info dialog. showTrackInfo fills these, onPrepareDialog puts them on
     * screen, and onSaveInstanceState and onCreate carry them across recreation. trackInfoScrollY
     * is the dialog's scroll offset in pixels.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Blinks the current time while playback is paused.
    private BlinkHandler blinkTask = new BlinkHandler(new Runnable() {
        @Override
        public final void run() {
            // blinkVisible starts false, so the first tick hides the label, the next shows it, and
            // so on. The label stays as the last tick left it until a stop call sets it back to
            // VISIBLE, which every caller of blinkTask.stop does.
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service once a second and moves the seek bar and the time label. updateSeekBar
     * starts the chain by posting this runnable on the seek bar.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    // getCurrentPosition() returns -1 when there is no position. ProgressBar clamps progress
                    // into its range, so setProgress(-1) shows 0, matching the "0:00" label below.
                    if (pos != -1)
                        seekBar.setProgress(pos);
                    if (pos != -1)
                        setCurrentTime(TimeFormatter.format(pos));
                    else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    // The chain re-posts only while playing, so it ends on its own after a pause
                    // or stop. The next Playing broadcast calls updateSeekBar, which posts it
                    // again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Binding callbacks for AudioService. The binder hands over the live service instance, and
     * this screen then controls it directly by calling its methods as well as by sending intents.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Get the service instance from the binder.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Called only after audioService is set, because updateSeekBar enables the bar only
            // when the service holds this screen's list.
            updateSeekBar();
            // A service that was already paused when this screen binds sends no state broadcast
            // for that pause, so the blink is started here. onStop stops it again.
            if (audioService.getState() == AudioService.State.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }
            // Three cases. If the service has no list, or an empty one, it gets the local list
            // without auto-start. If its list isSameAs the local one, the screen adopts the
            // service's instance so both share one object and the adapter shows it. Any other list
            // is left alone, so the service keeps playing its own list.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(currentPlaylist)) {
                    playlist = currentPlaylist;
                    audioService.resumePosition = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(currentPlaylist);
                }
                // A refresh that waited for the service starts playback from the first track here,
                // then clears the flag so it runs only once.
                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }
            // Both indicators are read from preferences, so they show the stored choice even when
            // the service keeps its own list.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps pointing at the old instance until
            // onDestroy.
            serviceBound = false;
        }
    };
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheListener cacheListener;
    /**
     * Once connected, it keeps the cache service and points it at this screen's cache data file
     * name; disconnection clears the bound flag and the listener.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Get the service instance from the binder.
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.setItem("Audio317421_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheListener = null;
        }
    };
    /**
     * True when the track resource arrays need expanding by the playlist manager
     * (Playlist.isExpandable). It decides whether onCreate loads through the manager or builds the
     * list at once, and whether onStop saves and onRestart reloads. It is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Set false in onCreate. While true, the first of onServiceConnected or refreshAdapter to run
     * with a playlist and a service may start track 0 and then clears it.
     */
    private boolean pendingRefresh;
    /**
     * Track whose info is being fetched. It is set before showDialog(DIALOG_WAITING_TRACK_INFO),
     * read by onPrepareDialog to start the fetch, saved as a Parcelable, and cleared when the
     * fetch ends or is cancelled.
     */
    AudioItem gettingTrackItem;
    /**
     * Running fetch of track info; the waiting dialog's cancel and onDestroy both cancel it with
     * interruption.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * True while the track info dialog is on screen; the dialog's OK and cancel handlers set it
     * false. It is saved so onPrepareDialog refills the dialog after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Remembers a refresh animation that was asked for before the options menu existed, so
     * onCreateOptionsMenu can start it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    private Playlist playlist;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * All four context actions and the share option start enabled. Each flag is checked both when
     * the menu is built and when the matching action runs.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;

    /**
     * Asks the playlist manager service to load the saved JSON list. The answer comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second makes the receiver call
     * expandPlaylist. The age limit goes to the manager in the intent; onCreate passes 0 while
     * restoring track info and a day otherwise.
     */
    private void loadPlaylist(long maxAgeInMilliSecs) {
        Intent list = new Intent("com.gallavo.naruto.ringtones.offline.Audio317421.PlaylistManager.action.LOAD",
            null, this, Audio317421_PlaylistManager.class);
        list.putExtra("com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.FILENAME",
            "Audio317421_playlist.json");
        list.putExtra("com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeInMilliSecs);
        startService(list);
    }

    /**
     * Rebuilds the list from the track resource arrays through the manager. An empty playlist
     * skeleton with this screen's id, current modes and owner class is built first. The intent
     * carries only the resource ids and asks the manager to save after expanding. The refresh
     * animation runs until PLAYLIST_EXPANDED arrives, or an ERROR broadcast with ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent expand = new Intent("com.gallavo.naruto.ringtones.offline.Audio317421.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio317421_PlaylistManager.class);
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.id = "Audio317421/playlist_798648_671848_317421";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        // The skeleton goes to the manager through a static slot, because the intent carries only
        // resource ids; it has to be in place before startService.
        Audio317421_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        expand.putExtra("com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio317421_track_files);
        expand.putExtra("com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio317421_track_titles);
        expand.putExtra("com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio317421_track_descriptions);
        expand.putExtra("com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio317421_track_types);
        expand.putExtra("com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.FILENAME",
            "Audio317421_playlist.json");
        expand.putExtra("com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand);
        startRefreshAnimation();
    }

    /**
     * Hands the local playlist to the manager through the same static slot and then starts the
     * SAVE action. The slot must be set before startService, or the manager could save whatever
     * was there before.
     */
    private void savePlaylist() {
        Intent save = new Intent("com.gallavo.naruto.ringtones.offline.Audio317421.PlaylistManager.action.SAVE",
            null, this, Audio317421_PlaylistManager.class);
        save.putExtra("com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.FILENAME",
            "Audio317421_playlist.json");
        Audio317421_PlaylistManager.setCurrentPlaylist(playlist);
        startService(save);
    }

    /**
     * True only for a non-null url that is not the one stored in lastBadHtml. With no stored
     * value, any non-null url gives true. onPrepareDialog uses it to skip a fetch for a stream url
     * stored there.
     */
    private boolean differsFromLastBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Restored from and saved to the instance state under KEY_LAST_BAD_7_HTML. Being volatile, a
     * write made on one thread is seen by reads on another.
     */
    volatile String lastBadHtml;
    /**
     * The stored preference always wins, with SEQUENTIAL as its default. valueOf throws
     * IllegalArgumentException if the stored name is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences =
            getSharedPreferences(PREFS_AUDIO, MODE_PRIVATE);
        if (preferences != null)
            mode = Playlist.ShuffleMode.valueOf(preferences.getString(PREF_AUDIO_PLAYLIST_MODE,
                Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (mode == null)
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        return mode;
    }

    /**
     * Works like getShuffleMode: the stored name wins, with OFF when none is stored, and valueOf
     * throws IllegalArgumentException for a stored name that is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences =
            getSharedPreferences(PREFS_AUDIO, MODE_PRIVATE);
        if (preferences != null)
            mode = Playlist.RepeatMode.valueOf(preferences.getString(PREF_AUDIO_REPEAT_MODE,
                Playlist.RepeatMode.OFF.name()));
        if (mode == null)
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        return mode;
    }

    /**
     * Runs from onPause and before a refresh. The first fully visible row is stored so
     * refreshAdapter can scroll back. NO_POSITION (-1), as with an empty list, becomes 0 so that
     * later scroll gets a valid index. commit writes synchronously, so the values are on disk
     * before the activity goes further.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(KEY_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The first call creates the adapter with this activity as context and as both item listeners;
     * later calls only swap in the current playlist so the list keeps its adapter. It then scrolls
     * to the stored position, 0 by default.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio317421));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt(KEY_LIST_INDEX, 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }
            // && binds tighter than ||, so this reads "stopped, or paused on a different list". A
            // paused service on the same list is left paused.
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * Despite the name, this only checks that the service's list isSameAs the local one, whatever
     * the play state. It is false when the service or the local playlist is null. Most controls
     * use it to decide whether the service is acting on this screen's tracks.
     */
    private boolean isCurrentPlaylistPlaying() {
        if (audioService != null) {
            if (playlist != null) {
                if (playlist.isSameAs(audioService.getPlaylist()))
                    return true;
            }
        }
        return false;
    }

    /**
     * From API 23 on, changing system settings such as the default ringtone needs a special grant
     * that Settings.System.canWrite reports. Before that the manifest permission is enough, so the
     * answer is true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * False only for PHONE_TYPE_NONE, a device with no telephony radio. A missing TelephonyManager
     * is treated as having a phone. startSetRingtone and the context menu use this to refuse the
     * ringtone type only.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyService = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyService != null)
            if (telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
                return true;
            else
                return false;
        else
            return true;
    }

    private MenuItem refreshMenuItem;
    private boolean needRefreshAction;

    /**
     * If the refresh item exists, its action view is expanded now. Otherwise the request is
     * remembered so onCreateOptionsMenu starts it once the item is found.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else
            startProgressWhenReady = true;
    }

    /**
     * The pending flag is cleared too, so a menu created later does not start an animation for a
     * refresh that has already ended.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The seek bar is looked up again on each call, because onStop drops the cached view. It is
     * enabled only when the service plays this screen's list. It is then set in milliseconds, max
     * to the duration and progress to the position, with both time labels. A bar for another list
     * or no service is disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // See if we're currently playing anything.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title is pulled from the service only when no title view is cached, as
                    // after playTrackAt or onStop drops it, so a fresh track gets its now-playing
                    // text once.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1)
                        seekBar.setProgress(pos);
                    else
                        seekBar.setProgress(0);
                    if (pos != -1)
                        setCurrentTime(TimeFormatter.format(pos));
                    else
                        setCurrentTime("0:00");
                    int total = audioService.getDuration();
                    if (total != -1)
                        setTotalTime(TimeFormatter.format(total));
                    else
                        setTotalTime("0:00");
                    // Starts the once-a-second progressRunnable chain, but only while the service
                    // reports playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on each call. Only changes made by the user
                // seek, so the setProgress calls from progressRunnable and the broadcasts never
                // feed back into seekTo. The label still follows the thumb when the service holds
                // another list.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                });
                // Runs only on the enabled path, where audioService is known to be non-null.
                updatePlayPauseButtons(audioService.isPlaying());
            } else
                seekBar.setEnabled(false);
        }
    }

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * A negative index, such as RecyclerView.NO_POSITION, is ignored. Any other index starts that
     * track.
     */
    @Override
    public final void onItemSelected(int index) {
        if (index >= 0) {
            playTrackAt(index);
            getEventSuffix();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The header shows the track title, or a generic title when there is no item. The track info
     * entry needs an item, and the ringtone entry also needs a phone radio. Every entry stores the
     * track index as its item id for onContextItemSelected.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        if (playlist != null)
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    contextMenu.setHeaderTitle(item.title);
                    contextMenu.add(MENU_GROUP_GET_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
                } else
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                if (ringtoneMenuEnabled)
                    if (hasPhoneService())
                        contextMenu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
                if (notificationMenuEnabled) {
                    contextMenu.add(MENU_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled)
                    contextMenu.add(MENU_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
                if (shareMenuEnabled)
                    contextMenu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
    }

    /**
     * Second step of setting a sound, once write-settings access is granted. ringtoneType here is
     * a PERMISSION_* code from 1 to 3, not a RingtoneManager type. The code and track index are
     * kept in the pending fields so the permission callbacks can finish the job. If storage
     * permission is already granted, the code maps to its RingtoneManager type at once and the
     * pending fields are cleared.
     */
    private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
        pendingRequestCode = ringtoneType;
        pendingRequestExtra = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Permission is not yet granted. Check if we should display
            // a rationale.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the stored PERMISSION_* code, so
                                // onRequestPermissionsResult knows which kind of sound to set when
                                // the grant comes back.
                                ActivityCompat.requestPermissions(Audio317421.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                                break;
                            // Cancel, or any button other than OK, drops the pending request so a
                            // later result cannot act on it.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestExtra = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingRequestExtra = -1;
                        }
                    });
            } else {
                // With no rationale needed, the system permission prompt is shown straight away
                // under the same request code.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    ringtoneType);
            }
        } else {
            switch (ringtoneType) {
            case PERMISSION_RINGTONE_REQUEST_CODE:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_NOTIFICATION_REQUEST_CODE:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_ALARM_REQUEST_CODE:
                startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingRequestCode = -1;
            pendingRequestExtra = -1;
        }
    }

    /**
     * First step on API 23 and above when canWriteSettings is false. OK opens the system
     * write-settings screen for this package with request code 50. onActivityResult then checks
     * canWrite again and, if granted, goes on to setRingtoneWithPermission with the stored code
     * and index.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        pendingRequestCode = ringtoneType;
        pendingRequestExtra = trackIndex;
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.gallavo.naruto.ringtones.offline"));
                        startActivityForResult(intent, CHANGE_WRITE_SETTINGS_REQUEST_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestExtra = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingRequestExtra = -1;
                }
            });
    }

    /**
     * -1 means nothing pending. These hold a PERMISSION_* code and a track index across the
     * settings screen and the permission prompt, and every end of those flows sets them back to
     * -1.
     */
    int pendingRequestCode = -1;
    int pendingRequestExtra = -1;

    /**
     * Checks in order: external storage must be mounted, a playlist must exist, the index must be
     * valid, and the track must not be a live stream. The ringtone type also needs a phone radio;
     * notification and alarm do not. Each failure shows a toast. On success the item, the playlist
     * folder and the type go to SetRingtoneService, whose broadcasts reach SetRingtoneReceiver.
     */
    private void startSetRingtone(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String toastText = getString(R.string.unable_to_set_live_stream,
                            getTypeName(ringtoneType));
                        Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
                    } else {
                        boolean hasPhoneService = hasPhoneService();
                        if (hasPhoneService || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent i = new Intent(this, SetRingtoneService.class);
                            i.putExtra("com.gallavo.naruto.ringtones.offline.SetRingtoneService.AUDIO_ITEM",
                                audioItem);
                            i.putExtra("com.gallavo.naruto.ringtones.offline.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                            i.putExtra("com.gallavo.naruto.ringtones.offline.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                            startService(i);
                        } else {
                            Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            String toastText = getString(R.string.unable_to_set_no_external_storage,
                getTypeName(ringtoneType));
            Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for the error toasts. Any other value throws
     * IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getTypeName(int type) {
        String typeName = "";
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            typeName = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            typeName = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            typeName = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.gallavo.naruto.ringtones.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.gallavo.naruto.ringtones.offline.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Hands newPlaylist to the service and resets the resume position. If the service already had
     * a list, its playback state, and for a matching list its current track, are copied over
     * first, so swapping in a fresh copy of the list does not lose where playback is.
     */
    private void attachPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.checkConsistency();
                // For a list from a different source, the track position is carried over only if
                // the lists are isSameAs. Otherwise the method returns and the service keeps its own
                // list. For the same source only the playback state is copied.
                if (!currentPlaylist.sameSource(playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist))
                        return;
                    // The service list's current index is trusted only if it still points at the
                    // item the service is playing. Otherwise the item is searched for in
                    // newPlaylist, first as an item and then by uri. For example, a service on
                    // index 3 whose item matches keeps 3. An index that is not valid in
                    // newPlaylist leaves newPlaylist's own current index as it was.
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem); // See if anything matches the current track.
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else
                            index = -1;
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Receives the playlist manager's outcomes. LOADED and EXPANDED both replace the local list
     * with the manager's and push it to the service and the adapter. NOT_LOADED falls back to
     * expanding from resources, and ERROR ends the refresh animation after a failed expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.gallavo.naruto.ringtones.offline.Audio317421.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // samePlaylist must be computed before the playlist field is replaced below.
                // isSameAs compares the service's list against the old local list. A service with no
                // playlist counts as the same.
                boolean samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The modes come from preferences and overwrite the ones in the loaded list, so
                // the user's stored choice wins over the saved file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                Playlist newPlaylist = Audio317421_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    attachPlaylistToService(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The list is saved back to its file right away.
                    savePlaylist();
                    // When the service held no list or the old local one, it takes the new
                    // instance outright, even where attachPlaylistToService returned without
                    // setting it.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updateSeekBar();
                    // A paused service on this list gets the time label blinking, since no state
                    // broadcast marks a pause that started before the list was loaded.
                    if (audioService != null)
                        if (isCurrentPlaylistPlaying())
                            if (audioService.getState() == AudioService.State.Paused) {
                                if (blinkTask != null)
                                    blinkTask.start();
                            }
                }
            } else if ("com.gallavo.naruto.ringtones.offline.Audio317421.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved list could be loaded, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.gallavo.naruto.ringtones.offline.Audio317421.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as LOADED except the save, since expandPlaylist already asked the
                // manager to save after expanding; the seek bar and blink are not touched. The
                // animation stops whether or not a list came back.
                boolean samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                Playlist newPlaylist = Audio317421_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    attachPlaylistToService(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.gallavo.naruto.ringtones.offline.Audio317421.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.gallavo.naruto.ringtones.offline.Audio317421.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status extra is parsed with valueOf, which throws for a name that is not a
                // PlaylistStatus constant. Only ERROR_EXPANDING stops the refresh animation.
                String statusString = intent.getStringExtra(
                    "com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles AudioService broadcasts. All of them are ignored unless the service plays this
     * screen's list, so a list played from elsewhere never drives these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isCurrentPlaylistPlaying()) {
                if ("com.gallavo.naruto.ringtones.offline.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.gallavo.naruto.ringtones.offline.extra.STATE");
                    intent.getIntExtra("com.gallavo.naruto.ringtones.offline.extra.PLAYER_TYPE", 0);
                    // valueOf needs the STATE extra to be present and to name an
                    // AudioService.State constant; a null name throws NullPointerException and an
                    // unknown one IllegalArgumentException.
                    AudioService.State state = AudioService.State.valueOf(stateName);
                    switch (state) {
                    // A new track is loading: the title updates, the pause button shows, the blink
                    // stops with the label visible, and the time resets to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTask != null)
                            if (currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // updateSeekBar sets the new duration and restarts the once-a-second
                        // progress chain.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinkTask != null)
                            if (currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        break;
                    // The seek bar is looked up again if onStop dropped it. After the reset, the
                    // title is cleared unless it shows the no_track text, so a stopped player
                    // leaves no stale track name.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTask != null)
                            if (currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        if (statusText != null)
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        break;
                    case Paused:
                        // The play button returns and the time label starts blinking; the Playing
                        // or Stopped cases stop the blink.
                        updatePlayPauseButtons(false);
                        if (blinkTask != null)
                            blinkTask.start();
                        break;
                    default:
                        break;
                    }
                    // Every state change redraws all rows, because rows show each track's playback
                    // status.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.gallavo.naruto.ringtones.offline.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra(
                            "com.gallavo.naruto.ringtones.offline.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.gallavo.naruto.ringtones.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String title = intent.getStringExtra(
                        "com.gallavo.naruto.ringtones.offline.extra.NOW_PLAYING_TEXT");
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getState() == AudioService.State.Stopped) {
                        if (statusText != null)
                            if (!statusText.equals(getString(R.string.no_track))) {
                                title = "";
                            }
                    }
                    setTrackTitle(title);
                } else if (!"com.gallavo.naruto.ringtones.offline.broadcast.TRACK_CHANGED".equals(action)
                        && "com.gallavo.naruto.ringtones.offline.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra(
                        "com.gallavo.naruto.ringtones.offline.extra.ERROR_MESSAGE");
                    if (message != null) {
                        // Display a short message on the title.
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Last text passed to setTrackTitle. It is saved as "StatusText" and restored in onCreate, and
     * it is compared with no_track to decide whether a stopped player's title is cleared.
     */
    private String statusText;
    /**
     * Builds "title (album, artist, year)", leaving out empty parts and the parentheses when all
     * three are empty. For example, title "Intro" with only artist "Band" gives "Intro (Band)".
     * Remote items get their uri after a space. An item with no title uses its uri, or "" when
     * that is empty too. A result that is not empty is wrapped in the listening_to string.
     */
    private String formatTrackText(AudioItem item) {
        String title;
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Add the stream address for remote items.
                if (item.isRemote()) {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    title = item.uri;
                } else
                    title = "";
            }
        } else
            title = "";
        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }

    /**
     * The text is kept in statusText even when the view cannot be found yet, so it can be saved
     * and applied later.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    /**
     * serviceBindRequested is set as soon as a bind is issued, so onStart does not bind a second
     * time before onServiceConnected sets serviceBound. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Moves the local list's cursor and plays that index, but only once the service is connected.
     * The item is fetched through the adapter, so an index outside the adapter's rows does nothing
     * beyond moving the cursor. The same play intent is used to bind if no binding exists yet.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
                intent.putExtra("com.gallavo.naruto.ringtones.offline.extra.TRACK_INDEX", index);
                startService(intent);
                // Dropping the cached title view makes the next updateSeekBar read the new track's
                // text from the service.
                titleView = null;
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    // UI Controls.
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;


    /**
     * The label is looked up lazily and cached; the cache is dropped nowhere in this file.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Pause shows only when the caller says playing and the service holds this screen's list;
     * otherwise play shows. One of the two buttons is always visible and the other GONE.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean displayPlaying = playing && isCurrentPlaylistPlaying();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (displayPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (displayPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The mode goes to the service, the local list and the indicator, and is stored in preferences
     * so getRepeatMode returns it from now on. The toast appears only for a non-empty message, so
     * menu choices that pass null stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getSharedPreferences(PREFS_AUDIO,
            MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor ed = preferences.edit();
            if (ed != null) {
                ed.putString(PREF_AUDIO_REPEAT_MODE, repeatMode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * ONE_TRACK gets its own icon; ALL_TRACKS and OFF share the plain repeat icon and differ only
     * by the active or inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            switch (mode) {
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.getColor(Audio317421.this, R.attr.colorPrimary));
                repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
    }

    /**
     * SHUFFLE only retints the current drawable. SEQUENTIAL and any other mode reset the icon and
     * apply the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            switch (mode) {
            case SHUFFLE:
                shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
    }

    /**
     * Switching to SHUFFLE reorders the local list. The service's list is shuffled too unless it
     * already has the same order as the local one. For example, when both share one instance, the
     * first shuffle already reordered it, so hasSameOrder is true and it is not shuffled twice.
     * Switching to SEQUENTIAL only changes the mode field on each list here.
     */
    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean diff = playlist != null ? !audioPlaylist.hasSameOrder(playlist) : true;
                if (diff)
                    audioPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(playlistMode);
        SharedPreferences preferences = getSharedPreferences(PREFS_AUDIO,
            MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor ed = preferences.edit();
            if (ed != null) {
                ed.putString(PREF_AUDIO_PLAYLIST_MODE, playlistMode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button value. Back or an
     * outside tap triggers cancelListener instead.
     */
    private void showConfirmDialog(String message,
        final DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    private Toast toast = null;

    /**
     * One Toast is reused, so quick shuffle or repeat taps replace the text on screen instead of
     * queueing several toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Starting tints, replaced by applyThemeColors in onCreate and again when the toolbar swatch
     * is ready.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * A text colour of -1 means none was supplied, so the active colour comes from the toolbar
     * theme's default text colour, and stays as it was if no theme is set. The inactive colour
     * starts equal to it and is derived from the theme's text colours where a theme exists. The
     * shuffle and repeat buttons get the inactive tint here, and the indicator methods later
     * retint them by mode.
     */
    private void applyThemeColors(int toolbarTextColor) {
        if (toolbarTextColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getDefaultColor(ThemeUtils.getTextColors(this, toolbarTheme));
            }
        } else
            activeColor = toolbarTextColor;
        inactiveColor = activeColor; // default
        int inactiveTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (inactiveTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getTextColors(this, inactiveTheme), activeColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(activeColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(activeColor);
        }
    }

    /**
     * Last toolbar swatch colour, used as the controls' background.
     */
    private int toolbarColor;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Background pass that brings the cache service's entries in line with the files on disk and
     * with what the service is playing. It returns whether anything changed, so onPostExecute
     * redraws the list only then. The activity field must be assigned before execute, because
     * doInBackground dereferences it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio317421 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            boolean contentChanged = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean keepCached = CachePolicy.isCacheEnabled();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    Playlist audioPlaylist = activity.audioService.getPlaylist();
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(audioPlaylist);
                    // When the service plays another list, the current track is compared with
                    // AudioItem.empty(), so no row counts as the one playing.
                    AudioItem currentItem = isCurrentPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int iItemCount = activity.playlist.size();
                    for (int i = 0; i < iItemCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String mediaUri = audioItem.uri;
                            boolean isCurrentItem = audioItem.matches(currentItem);
                            if (activity.cacheService.isCached(mediaUri)) {
                                CacheItem cacheItem = activity.cacheService.get(mediaUri);
                                if (cacheItem.complete) {
                                    // A complete entry counts as present only when caching is on
                                    // and its file exists. With caching off, keepCached is false,
                                    // so every complete entry is marked incomplete.
                                    boolean cacheFileFound = keepCached && activity.cacheService != null &&
                                            mediaUri != null && mediaUri.length() > 0 &&
                                            new File(activity.cacheService.getPath(mediaUri)).exists();
                                    if (!cacheFileFound) {
                                        activity.cacheService.setComplete(mediaUri, false);
                                        contentChanged = true;
                                    }
                                }
                                CacheItem.Status cacheState = cacheItem.status;
                                // When CachePolicy.isAutoDownloadEnabled() is true, queued entries for
                                // downloadable, non-live items are handed to download again with
                                // both flags false.
                                if (autoDownload && cacheState == CacheItem.Status.QUEUED) {
                                    if (audioItem.isCacheable()) {
                                        if (!audioItem.type.isLiveStream()) {
                                            activity.cacheService.download(audioItem.uri, false, false);
                                        }
                                    }
                                } else if (cacheState == CacheItem.Status.PLAYING || cacheState == CacheItem.Status.STREAMING) {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current track on this list is set to STOPPED.
                                    if (!isCurrentPlaylist || !isCurrentItem) {
                                        activity.cacheService.setStatus(mediaUri, CacheItem.Status.STOPPED);
                                        contentChanged = true;
                                    }
                                }
                            }
                            // The current track's status follows the live service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A stopped service leaves
                            // the status as it was.
                            if (isCurrentPlaylist) {
                                if (isCurrentItem) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService.setStatus(mediaUri, CacheItem.Status.STREAMING);
                                            contentChanged = true;
                                        } else {
                                            activity.cacheService.setStatus(mediaUri, CacheItem.Status.PLAYING);
                                            contentChanged = true;
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setStatus(mediaUri, CacheItem.Status.PAUSED);
                                        contentChanged = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // With no service connected, only the check of complete entries against their
                    // files runs.
                    int iItemCount = activity.playlist.size();
                    for (int i = 0; i < iItemCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String mediaUri = audioItem.uri;
                            if (activity.cacheService.isCached(mediaUri)) {
                                CacheItem cacheItem = activity.cacheService.get(mediaUri);
                                if (cacheItem.complete) {
                                    boolean cacheFileFound = keepCached && activity.cacheService != null &&
                                            mediaUri != null && mediaUri.length() > 0 &&
                                            new File(activity.cacheService.getPath(mediaUri)).exists();
                                    if (!cacheFileFound) {
                                        activity.cacheService.setComplete(mediaUri, false);
                                        contentChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
            }
            return new Boolean(contentChanged);
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread after doInBackground. A cancelled task skips the redraw.
            Boolean contentChanged = (Boolean) result;
            if (!isCancelled()) {
                if (contentChanged) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Dispatches context actions chosen for a track. The item id is the track index set in
     * onCreateItemContextMenu and the group picks the action. An id of -1 and unknown groups go to
     * the superclass. Each handled group returns true even when its guard stops the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean contextItemSelected = false;
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
            case MENU_GROUP_LIST_PLAY:
                playTrackAt(index);
                getEventSuffix();
                getActivityTitleForAnalytics();
                contextItemSelected = true;
                break;
            case MENU_GROUP_LIST_PLAY_NOW:
                playTrackAt(index);
                getEventSuffix();
                getActivityTitleForAnalytics();
                contextItemSelected = true;
                break;
            // Shares formatTrackText for the chosen track, or "listening to" plus the app name
            // when that text is empty.
            case MENU_GROUP_SHARE: {
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String text = formatTrackText(audioItem);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else
                            Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                contextItemSelected = true;
                break;
            }
            // Write-settings access is checked first, and storage permission second, inside
            // setRingtoneWithPermission. The notification and alarm groups below follow the same
            // two steps.
            case MENU_GROUP_RINGTONE:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_RINGTONE_REQUEST_CODE, index);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_RINGTONE_REQUEST_CODE, index);
                    }
                }
                contextItemSelected = true;
                break;
            case MENU_GROUP_NOTIFICATION:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_NOTIFICATION_REQUEST_CODE, index);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_NOTIFICATION_REQUEST_CODE, index);
                    }
                }
                contextItemSelected = true;
                break;
            case MENU_GROUP_ALARM:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_ALARM_REQUEST_CODE, index);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_ALARM_REQUEST_CODE, index);
                    }
                }
                contextItemSelected = true;
                break;
            // Only records the track and shows the waiting dialog; onPrepareDialog starts the
            // fetch that matches the track type.
            case MENU_GROUP_GET_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        gettingTrackItem = audioItem;
                        showDialog(DIALOG_WAITING_TRACK_INFO);
                    }
                }
                contextItemSelected = true;
                break;
            // Only cacheable tracks that are not live streams are downloaded. Without a bound
            // cache service an intent is sent instead. The third download argument is true here
            // and false under MENU_GROUP_PLAY, matching the AUTOPLAY extra of each group's intent.
            case MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.gallavo.naruto.ringtones.offline.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.gallavo.naruto.ringtones.offline.extra.FROM_URI",
                                    audioItem.uri);
                                intent.putExtra("com.gallavo.naruto.ringtones.offline.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventSuffix();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                contextItemSelected = true;
                break;
            case MENU_GROUP_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent(
                                    "com.gallavo.naruto.ringtones.offline.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.gallavo.naruto.ringtones.offline.extra.FROM_URI",
                                    audioItem.uri);
                                intent.putExtra("com.gallavo.naruto.ringtones.offline.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                contextItemSelected = true;
                break;
            // If the chosen index is the service's current track on this list, playback is reset
            // to the start and the cache progress zeroed when the cache service is bound.
            // Otherwise only the cache progress is zeroed, and only with a bound cache service.
            // The list redraws only if something was done.
            case MENU_GROUP_CANCEL_DOWNLOAD:
                if (audioService != null && playlist != null) {
                    boolean didCancel;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.uriAt(index), 0);
                        }
                        didCancel = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.uriAt(index), 0);
                        didCancel = true;
                    } else
                        didCancel = false;
                    if (didCancel) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                contextItemSelected = true;
                break;
            // Pause and Stop act only on the service's current track on this list; for any other
            // row the entry does nothing.
            case MENU_GROUP_PAUSE:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass()));
                }
                contextItemSelected = true;
                break;
            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
                }
                contextItemSelected = true;
                break;
            // Calls cancelDownload for the track's uri, and only with a bound cache service.
            case MENU_GROUP_REMOVE:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                contextItemSelected = true;
                break;
            // Deletes through the bound cache service when there is one, and otherwise sends a
            // DELETE intent to AudioCacheService.
            case MENU_GROUP_DELETE_FILE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.gallavo.naruto.ringtones.offline.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.gallavo.naruto.ringtones.offline.extra.FROM_URI",
                                audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                contextItemSelected = true;
                break;
            default:
                return super.onContextItemSelected(item);
            }
        } else
            contextItemSelected = super.onContextItemSelected(item);
        return contextItemSelected;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio317421_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    /**
     * Runs when the user returns from the system write-settings screen. If access is now granted
     * and a request is pending, the flow goes on to the storage permission step; otherwise the
     * pending request is dropped. super still sees every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CHANGE_WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1) {
                    if (pendingRequestExtra != -1) {
                        setRingtoneWithPermission(pendingRequestCode, pendingRequestExtra);
                    }
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestExtra = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private int appNameResId = -1;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the local list to the service and plays its current index, or 0 with no playlist.
     * Pause and stop go straight to the service. Prev and next drive the service when it plays
     * this list; otherwise they only move the local cursor and redraw. Shuffle toggles the stored
     * mode, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.gallavo.naruto.ringtones.offline.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.gallavo.naruto.ringtones.offline.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventSuffix();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Builds the screen. It inflates the controls stub, wires the buttons, sets up the list and
     * restores saved state. It then gets a playlist: if the manager is idle and the list is
     * expandable, a load is started; if not expandable, the list is built from resources now; if
     * the manager is already busy, the restored flags stand and only the animation resumes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio317421_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of overriding
            // it.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain R.id.recycler; the calls here and in other methods use
        // recyclerView without a null check.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }
        boolean scrollToCurrent = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_7_HTML);
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            // A track info dialog, open or still loading, needs its item, so the load below then
            // gets an age limit of 0.
            scrollToCurrent = gettingTrackItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        pendingRefresh = false;
        boolean isLoading = Audio317421_PlaylistManager.isLoading(this);
        if (!isLoading) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio317421_track_types,
                R.array.Audio317421_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours, the limit for a normal start. A restored track info
                // dialog passes 0.
                long maxAgeInMilliSecs = !showingTrackInfo && !scrollToCurrent ?
                        86400000L : 0L;
                loadPlaylist(maxAgeInMilliSecs);
            } else {
                // Lists that need no expansion are built at once from the four resource arrays,
                // with no manager round trip.
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                playlistBuilder.id = "Audio317421/playlist_798648_671848_317421";
                Playlist.PlaylistExpander trackBuilder = playlistBuilder.fromResources(this,
                    R.array.Audio317421_track_files,
                    R.array.Audio317421_track_titles,
                    R.array.Audio317421_track_descriptions,
                    R.array.Audio317421_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshAdapter();
            }
        } else {
            // With saved state, the restored flags stand. A fresh start while the manager is busy
            // works them out again from the resources.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio317421_track_types,
                    R.array.Audio317421_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio317421_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Let the volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Uses theme-derived colours until onToolbarSwatchReady supplies a text colour.
        applyThemeColors(-1);
    }

    /**
     * The track info dialog keeps its inflated view in trackInfoView so onPrepareDialog can fill
     * it, and both ways of closing it clear showingTrackInfo. Cancelling the waiting dialog
     * cancels a running fetch and removes the dialog, so the next showDialog builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            break;
        case DIALOG_WAITING_TRACK_INFO:
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        gettingTrackItem = null;
                        removeDialog(DIALOG_WAITING_TRACK_INFO);
                    }
                }
            });
            dialog = progressDialog;
            break;
        default:
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * The share item is forced onto the action bar, or removed when the option is off. The refresh
     * item is kept only when the list is expandable, and a refresh animation requested earlier
     * starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any track info fetch and drops the service reference; unbinding was already done in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
    }

    /**
     * Share builds its text from the service's now-playing text when a track is loaded, skipping
     * the no_track text and adding the uri for remote items. Otherwise it uses formatTrackText on
     * the local current track, and otherwise "listening to" plus the app name. The shuffle cases
     * leave handled false, so super also sees them; the repeat cases count as handled only with a
     * playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.share:
            String text = "";
            if (audioService != null && audioService.isTrackLoaded()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0) {
                    if (!title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null) {
                    if (audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                }
            } else {
                if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        text = formatTrackText(playlist.getCurrentItem());
                    }
                }
            }
            if (text.length() == 0)
                text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(shareIntent);
            handled = true;
            break;
        case R.id.refresh:
            // Stores the list position first, so refreshAdapter can scroll back to it after the
            // list is rebuilt.
            saveListState();
            expandPlaylist();
            getEventSuffix();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass()));
            }
            handled = true;
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    private int displayRotation = -1;

    /**
     * Stores the list position on every pause, so the next refreshAdapter can scroll back to it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retainingConfig = false;
    }

    /**
     * Runs on every showDialog. For track info, each of the five optional sections (artist, album,
     * year, trackInfoShoutcast, description) shows its heading, line and text when its value is
     * non-empty and is hidden (GONE) otherwise; an empty title falls back to track_has_no_title.
     * For the waiting dialog it starts the fetch that matches the track type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo)
                if (trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            titleText.setText(trackInfoTitle);
                        else
                            titleText.setText(getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog is laid out;
                                // restoring it now would clamp against a view with no height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
        } else if (id == DIALOG_WAITING_TRACK_INFO) {
            final AudioItem item = gettingTrackItem;
            if (item != null) {
                boolean isStreaming = item.type.isLiveStream();
                // For a live stream, the stream url is downloaded, unless it equals the stored
                // lastBadHtml value, in which case the dialog shows at once with an empty result.
                if (isStreaming) {
                    if (differsFromLastBadHtml(item.uri)) {
                        gettingTrackItem = item;
                        Downloader streamInfoTask = new Downloader(new Audio317421_TrackDownloadListener(this, item));
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, DownloadResult.empty());
                    }
                } else {
                    gettingTrackItem = item;
                    TrackInfoListener trackInfoListener = new Audio317421_TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(trackInfoListener);
                        trackInfoTask = assetTrackInfoTask;
                        try {
                            String assetUri = item.uri;
                            String assetFolder = playlist.folder;
                            String assetFileName;
                            // The asset path is the playlist folder plus the uri, for example
                            // folder "tones" and uri "a.mp3" give "tones/a.mp3". With no folder
                            // the uri is used alone.
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                assetFileName = assetFolder + "/" + assetUri;
                            } else {
                                assetFileName = assetUri;
                            }
                            assetTrackInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFileName)});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio317421_ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        CacheTrackInfoTask cacheTrackInfoTask = new CacheTrackInfoTask(trackInfoListener);
                        trackInfoTask = cacheTrackInfoTask;
                        cacheTrackInfoTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Audio317421_TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Callback for the fetch tasks. The task and item are cleared at once; the rest runs on the
     * handler's thread. There it removes the waiting dialog, fills the dialog fields and shows the
     * track info dialog. Artist, album and year are always blanked here, the description comes
     * from the item, and the scroll goes back to the top.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio317421.this.removeDialog(DIALOG_WAITING_TRACK_INFO);
                    // A null result, or the exact DownloadResult.empty() instance, gives just the
                    // item title and no status text.
                    if (result != null && result != DownloadResult.empty()) {
                        String newLine = System.getProperty("line.separator");
                        String status;
                        if (result.getSongTitle().length() > 0) {
                            // The title becomes the item title, a blank line, then the song title
                            // from the result.
                            trackInfoTitle = item.title + newLine + newLine + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        status = "";
                        // Status lines in order: online when the status is non-zero and offline
                        // when it is 0, then current and unique listeners, peak, max and bitrate.
                        status += getString(result.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline)
                                + newLine;
                        status += getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners) + newLine;
                        status += getString(R.string.metadata_peak_listeners,
                                result.peakListeners) + newLine;
                        status += getString(R.string.metadata_max_listeners,
                                result.maxListeners) + newLine;
                        status += getString(R.string.metadata_bitrate,
                                result.bitrate);
                        trackInfoShoutcast = status;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries against the stored preferences on every menu
     * showing, so the checks match changes made with the on-screen buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId;
                switch (mode) {
                case OFF:
                    checkedId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    checkedId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    checkedId = R.id.repeat_mode_all;
                    break;
                default:
                    checkedId = R.id.repeat_mode_off;
                    break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 map to ringtone, notification and alarm, and the sound is set only on a grant.
     * A denial does nothing. The pending fields are cleared after every result, including codes
     * handed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case PERMISSION_RINGTONE_REQUEST_CODE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSetRingtone(pendingRequestExtra, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case PERMISSION_NOTIFICATION_REQUEST_CODE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSetRingtone(pendingRequestExtra, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case PERMISSION_ALARM_REQUEST_CODE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSetRingtone(pendingRequestExtra, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestCode = -1;
        pendingRequestExtra = -1;
    }

    /**
     * Only expandable lists are refreshed when the screen comes back. EXPANDED triggers a fresh
     * expansion, SAVED a load with a 24-hour limit, and any other status nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio317421_PlaylistManager.getStatus(this);
            if (status != PlaylistStatus.EXPANDED) {
                if (status == PlaylistStatus.SAVED) {
                    long maxAgeInMilliSecs = 86400000L;
                    loadPlaylist(maxAgeInMilliSecs);
                }
            } else {
                expandPlaylist();
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog's scroll offset is read only while the dialog shows; otherwise the key is not
     * written and onCreate falls back to 0. The item is written only when non-null, so a missing
     * key restores as null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackItem != null)
            outState.putParcelable(KEY_GETTING_TRACK_INFO, gettingTrackItem);
        outState.putString(KEY_LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds with the START action once per start; a bind already in flight is not repeated. The
     * three receivers are registered only if onStop has cleared them. updateSeekBar here finds no
     * service on a first start and disables the bar until onServiceConnected calls it again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent serviceIntent = new Intent("com.gallavo.naruto.ringtones.offline.audio.action.START",
                null, this, AudioService.class);
            serviceIntent.putExtra("com.gallavo.naruto.ringtones.offline.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.gallavo.naruto.ringtones.offline.broadcast.STATE_CHANGED");
            filter.addAction("com.gallavo.naruto.ringtones.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.gallavo.naruto.ringtones.offline.broadcast.POSITION_CHANGED");
            filter.addAction("com.gallavo.naruto.ringtones.offline.broadcast.TRACK_CHANGED");
            filter.addAction("com.gallavo.naruto.ringtones.offline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.gallavo.naruto.ringtones.offline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.gallavo.naruto.ringtones.offline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.gallavo.naruto.ringtones.offline.Audio317421.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.gallavo.naruto.ringtones.offline.Audio317421.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.gallavo.naruto.ringtones.offline.Audio317421.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.gallavo.naruto.ringtones.offline.Audio317421.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.gallavo.naruto.ringtones.offline.Audio317421.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves on stop only when the manager is not already saving.
        if (playlistExpandable && !Audio317421_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind still pending, or one whose service disconnected, is undone too, so the next
        // start binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // The blink starts again when the next start connects to a paused service.
        if (blinkTask != null)
            if (currentTimeView != null) {
                blinkTask.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        // Receivers come off while stopped so no broadcast updates hidden views. The fields are
        // nulled so onStart registers them again.
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped and looked up again on the next start.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A swatch of -1 leaves the controls' background as it was. The text colour always goes to
     * applyThemeColors, where -1 again means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int textColor) {
        if (toolbarSwatch != -1) {
            toolbarColor = toolbarSwatch;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
}
