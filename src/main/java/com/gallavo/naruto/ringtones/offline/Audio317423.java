/*
 * Runs one audio playlist screen. It builds a playlist from resource arrays or gets it through
 * Audio317423_PlaylistManager, shows it in a RecyclerView and binds to AudioService for playback.
 * Buttons and menu items send start intents to the services. AudioServiceReceiver and
 * PlaylistManagerReceiver turn the broadcasts that come back into updates of the buttons, seek
 * bar, time texts and list. The playlist object is shared with the service when both describe the
 * same list, while shuffle and repeat modes live in shared preferences and are reread whenever
 * indicators or menus are drawn. Receivers and the player binding exist only between onStart and
 * onStop. A long press on a row opens a context menu for track info, sharing, or setting the track
 * as ringtone, notification or alarm sound once the needed permissions are granted.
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

/**
 * PlaylistAdapter receives this activity as its click, selection and long-click listener (see
 * refreshAdapter), so row taps arrive in onItemSelected and row context menus in
 * onCreateItemContextMenu.
 */
public class Audio317423 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemSelectedListener, PlaylistAdapter.OnItemLongClickListener {
    /**
     * Action of the intent used to bind AudioService in onStart.
     */
    private static final String ACTION_START_AUDIO = "com.gallavo.naruto.ringtones.offline.audio.action.START";
    /**
     * The five BROADCAST_* actions below are added to the IntentFilter in onStart and compared by
     * string equality in AudioServiceReceiver.
     */
    private static final String BROADCAST_ERROR = "com.gallavo.naruto.ringtones.offline.broadcast.ERROR";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.gallavo.naruto.ringtones.offline.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.gallavo.naruto.ringtones.offline.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_STATE_CHANGED = "com.gallavo.naruto.ringtones.offline.broadcast.STATE_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.gallavo.naruto.ringtones.offline.broadcast.TRACK_CHANGED";
    private static final String CACHE_ACTION_DELETE = "com.gallavo.naruto.ringtones.offline.AudioCache.action.DELETE";
    private static final String CACHE_ACTION_DOWNLOAD = "com.gallavo.naruto.ringtones.offline.AudioCache.action.DOWNLOAD";
    /**
     * Ids for the managed dialogs; showDialog with one of these ids leads to onCreateDialog once
     * and to onPrepareDialog on every show.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final String EVENT_AUDIO = "Audio";
    private static final String EXTRA_AUTOPLAY = "com.gallavo.naruto.ringtones.offline.extra.AUTOPLAY";
    private static final String EXTRA_ERROR_MESSAGE = "com.gallavo.naruto.ringtones.offline.extra.ERROR_MESSAGE";
    private static final String EXTRA_FROM_URI = "com.gallavo.naruto.ringtones.offline.extra.FROM_URI";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.gallavo.naruto.ringtones.offline.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_PLAYER_TYPE = "com.gallavo.naruto.ringtones.offline.extra.PLAYER_TYPE";
    private static final String EXTRA_SEEK_POSITION = "com.gallavo.naruto.ringtones.offline.extra.SEEK_POSITION";
    private static final String EXTRA_STATE = "com.gallavo.naruto.ringtones.offline.extra.STATE";
    private static final String EXTRA_TRACK_INDEX = "com.gallavo.naruto.ringtones.offline.extra.TRACK_INDEX";
    /**
     * File names handed to the cache and playlist manager services; both use the screen's class
     * name so each screen keeps its own files.
     */
    private static final String FILENAME_TRACK_DOWNLOAD_CACHE = "Audio317423_cache.dat";
    private static final String FILENAME_USER_PLAYLIST_JSON = "Audio317423_playlist.json";
    /**
     * The KEY_* strings from here on are Bundle keys written in onSaveInstanceState and read back
     * in onCreate, except the preference keys noted below.
     */
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    /**
     * KEY_PLAYER_STATE and KEY_TRACK_INDEX go to the activity's own getPreferences file in
     * savePlaybackState, not to the instance state Bundle.
     */
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * KEY_REPEAT_MODE and KEY_SHUFFLE_MODE are keys in MAIN_PREFERENCE_FILE. They store enum names
     * that loadRepeatMode and loadShuffleMode turn back into values with valueOf.
     */
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_TRACK_INDEX = "currentTrack";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    /**
     * Shared preferences file that holds the shuffle and repeat modes.
     */
    private static final String MAIN_PREFERENCE_FILE = "com.gallavo.naruto.ringtones.offline.AudioActivity";
    /**
     * Request codes 1 to 3 name the sound type being set. They are stored in
     * permissionRequestType, passed to requestPermissions, and mapped back to a RingtoneManager
     * type in saveTrackWithPermission and onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_ALARM = 3;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    /**
     * Request code for the system write-settings screen; onActivityResult checks for it to
     * continue a pending sound request.
     */
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;
    /**
     * Id given to every PlaylistExpander built here, so playlists built in onCreate and in
     * expandPlaylist carry the same id.
     */
    private static final String PLAYLIST_ID = "Audio317423/playlist_798648_671848_317423";
    /**
     * Actions and extras of the playlist manager service. LOAD reads the JSON file, EXPAND
     * rebuilds from resource arrays, and SAVE writes the file; PlaylistManagerReceiver matches the
     * broadcast names.
     */
    private static final String PLAYLIST_MANAGER_ACTION_EXPAND = "com.gallavo.naruto.ringtones.offline.Audio317423.PlaylistManager.action.EXPAND";
    private static final String PLAYLIST_MANAGER_ACTION_LOAD = "com.gallavo.naruto.ringtones.offline.Audio317423.PlaylistManager.action.LOAD";
    private static final String PLAYLIST_MANAGER_ACTION_SAVE = "com.gallavo.naruto.ringtones.offline.Audio317423.PlaylistManager.action.SAVE";
    private static final String PLAYLIST_MANAGER_BROADCAST_ERROR = "com.gallavo.naruto.ringtones.offline.Audio317423.PlaylistManager.broadcast.ERROR";
    private static final String PLAYLIST_MANAGER_BROADCAST_LOADED = "com.gallavo.naruto.ringtones.offline.Audio317423.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_MANAGER_BROADCAST_NOT_LOADED = "com.gallavo.naruto.ringtones.offline.Audio317423.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_MANAGER_BROADCAST_SAVED = "com.gallavo.naruto.ringtones.offline.Audio317423.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_MANAGER_BROADCAST_EXPANDED = "com.gallavo.naruto.ringtones.offline.Audio317423.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID = "com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_FILENAME = "com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID = "com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.FILES_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS = "com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING = "com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PLAYLIST_MANAGER_EXTRA_STATUS = "com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID = "com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID = "com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Extras for SetRingtoneService and the names of its result broadcasts, which
     * SetRingtoneReceiver receives.
     */
    private static final String SET_RINGTONE_BROADCAST_ERROR = "com.gallavo.naruto.ringtones.offline.SetRingtoneService.ERROR";
    private static final String SET_RINGTONE_BROADCAST_RINGTONE_SET = "com.gallavo.naruto.ringtones.offline.SetRingtoneService.RINGTONE_SET";
    private static final String SET_RINGTONE_EXTRA_AUDIO_FOLDER = "com.gallavo.naruto.ringtones.offline.SetRingtoneService.AUDIO_FOLDER";
    private static final String SET_RINGTONE_EXTRA_AUDIO_ITEM = "com.gallavo.naruto.ringtones.offline.SetRingtoneService.AUDIO_ITEM";
    private static final String SET_RINGTONE_EXTRA_RINGTONE_TYPE = "com.gallavo.naruto.ringtones.offline.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Maximum age passed to loadPlaylist: 86,400,000 ms, which is 24 hours. onCreate passes 0
     * instead when track info was showing or being fetched.
     */
    private static final long TRACK_INFO_MAX_AGE_MILLIS = 86400000L;

    private static boolean sFirstLaunch = true;

    /**
     * Static, so every instance of this screen shares one checker for isParentReachable.
     */
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

    /**
     * Last toolbar background color from onToolbarSwatchReady, applied to the music controls bar.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle. It is saved in instance state and compared with the
     * no_track string to decide whether a stopped player blanks the title.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared only in onDestroy; methods that use it check it for
     * null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheBound and cacheService are set by cacheConnection. Context menu cache actions fall back
     * to start intents for AudioCacheService while cacheService is null.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and dropped in onStop so a finished sync cannot notify an adapter after the screen
     * stops.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root view of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog. It is saved across recreation and set to 0 for
     * every newly shown result in showTrackInfo.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* texts are filled by fillTrackInfo and shown by onPrepareDialog; a null or
     * empty text hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(DIALOG_GETTING_TRACK_INFO),
     * cleared by showTrackInfo, cancel and onDestroy, and saved as a Parcelable across recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info fetch (Downloader, AssetTrackInfoTask or CacheTrackInfoTask). The progress
     * dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * Compared by hasNewHtml. The field is volatile, so a value written on any thread is seen by
     * the next read.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports expandable entries in the track arrays. The playlist
     * then comes through the playlist manager service and is saved in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshAdapter starts track 0 and clears the flag.
     */
    private boolean playlistPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Menu item whose action view shows refresh progress. It is null before the menu exists or
     * when the refresh item was removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a showRefreshing call made before the menu existed; onCreateOptionsMenu applies
     * it.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set whenever the playlist
     * is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is up. OK and cancel clear it, and onPrepareDialog fills
     * the dialog only when it is set.
     */
    boolean showingTrackInfo;
    /**
     * This screen's playlist. onServiceConnected may replace it with the service's own instance
     * when both are the same list.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheListener pendingTask;
    /**
     * View references found lazily. Each setter looks the view up again when its field is null,
     * and onStop nulls seekBar and trackTitleView so the next start finds fresh views.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not read yet; onCreate fills it from the app's label.
     */
    int appNameResId = -1;
    /**
     * permissionRequestType and pendingPosition are set together when a sound request starts and
     * reset to -1 together when it ends, is refused or is cancelled; -1 means no request is
     * pending.
     */
    private int permissionRequestType = -1;
    private int pendingPosition = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused so a new message replaces the previous one instead of queueing behind
     * it.
     */
    private Toast toast = null;
    /**
     * highlightColor and dimColor keep this initial value until applyThemeColors runs in onCreate.
     */
    private int highlightColor = -536870913;
    private int dimColor = -536870913;
    /**
     * serviceBound turns true on connection. serviceStartRequested turns true when bindService is
     * called and stays so until onStop, which keeps onStart from binding twice.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    /**
     * These flags decide which entries onCreateItemContextMenu adds and which groups
     * onContextItemSelected acts on.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Flipped on every blink tick, so the current time text alternates between visible and
     * invisible.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so posted runnables run on the thread that built it.
     * showTrackInfo uses it to move dialog work onto that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Binding to AudioService, started in onStart and playTrackAt and undone in onStop.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries the service in serviceRef; the cast assumes AudioService returns
            // a ServiceBinder.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Now that the service is known, the seek bar, times and play/pause buttons can show
            // its state.
            updateSeekBar();

            // A paused service makes the current time blink right away, matching the Paused
            // broadcast case.
            if (audioService.getState() == AudioService.State.Paused) {
                startTimeBlink();
            }

            // When the service already holds the same list, its instance replaces ours, so index
            // and mode changes made by either side are seen by both. Otherwise the service gets
            // our playlist without starting playback.
            if (playlist != null && audioService != null) {
                Playlist current_playlist = audioService.getPlaylist();
                if (current_playlist != null && current_playlist.size() != 0) {
                    if (playlist.isSameAs(current_playlist)) {
                        playlist = current_playlist;
                        audioService.resumePosition = 0;
                        audioService.setAutoStart(false);

                        // the service's playlist may have updated cached files
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(current_playlist);
                        }
                    }
                } else {
                    // the service has no playlist yet, so hand it ours
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoStart(false);
                }

                // A pending start request plays the first track once the service is available.
                if (playlistPending) {
                    playTrackAt(0);
                    playlistPending = false;
                }
            }

            // Indicators are drawn from the stored modes, not from the service.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Binding to the cache service. On connection the cache entries are loaded from
     * FILENAME_TRACK_DOWNLOAD_CACHE before any other cache call is made.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // load the cached values from file
            cacheService.loadCache(FILENAME_TRACK_DOWNLOAD_CACHE);
        }

        // pendingTask is dropped with the connection.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingTask = null;
        }
    };

    /**
     * Each tick flips the current time text between visible and invisible. startTimeBlink and
     * stopTimeBlink drive it, and stopTimeBlink leaves the text visible.
     */
    private BlinkHandler blinkTask = new BlinkHandler(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Refreshes the seek bar and current time once a second. The next run is posted only while the
     * service reports playing, so a pause or stop ends the loop; updateSeekBar posts the first
     * run.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // -1 means no position. setProgress clamps it to the bar's minimum, and the
                    // text shows 0:00.
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Receives the results of LOAD, EXPAND and SAVE requests sent by loadPlaylist, expandPlaylist
     * and savePlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (PLAYLIST_MANAGER_BROADCAST_LOADED.equals(action)) {
                // Computed before playlist is replaced, because it compares against the old list.
                // The service follows the new playlist only if it had none or held the one this
                // screen showed.
                boolean playNow = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Modes from preferences override those stored in the loaded playlist, so the
                // user's last choice wins over the file.
                Playlist.RepeatMode lastRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode lastShuffleMode = loadShuffleMode();
                Playlist newPlaylist = Audio317423_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = lastRepeatMode;
                    playlist.shuffleMode = lastShuffleMode;
                    // syncPlaylist moves the playing track's position into the new list and may
                    // already hand it to the service; playNow then hands it over regardless of
                    // that outcome.
                    syncPlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    // Writes the loaded list back with the current modes.
                    savePlaylist();
                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updateSeekBar();

                    // A paused service playing this list makes the time blink again after the
                    // reload.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        startTimeBlink();
                    }
                }

            } else if (PLAYLIST_MANAGER_BROADCAST_NOT_LOADED.equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();

            } else if (PLAYLIST_MANAGER_BROADCAST_EXPANDED.equals(action)) {
                // Same as LOADED, except no save is requested here because expandPlaylist already
                // asked the manager to save after expanding. The refresh progress is hidden even
                // when no playlist came back.
                boolean playNow = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode lastRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode lastShuffleMode = loadShuffleMode();
                Playlist newPlaylist = Audio317423_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = lastRepeatMode;
                    playlist.shuffleMode = lastShuffleMode;
                    syncPlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                hideRefreshing();

            } else if (PLAYLIST_MANAGER_BROADCAST_SAVED.equals(action)) {
                // nothing to do

            } else if (PLAYLIST_MANAGER_BROADCAST_ERROR.equals(action)) {
                // The status travels as an enum name; PlaylistStatus.valueOf throws
                // IllegalArgumentException for a name it does not know. Only ERROR_EXPANDING
                // changes the screen, by ending the refresh progress.
                String status = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_STATUS);
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                    case ERROR_EXPANDING:
                        hideRefreshing();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the SetRingtoneService result broadcasts; both results leave the
     * screen unchanged.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (SET_RINGTONE_BROADCAST_RINGTONE_SET.equals(action)) {
                // nothing to do
            } else if (SET_RINGTONE_BROADCAST_ERROR.equals(action)) {
                // nothing to do
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Each broadcast is ignored unless the service holds this screen's playlist, so playback
     * started from another playlist does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if (BROADCAST_STATE_CHANGED.equals(action)) {
                    String stateName = intent.getStringExtra(EXTRA_STATE);
                    intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                    switch (AudioService.State.valueOf(stateName)) {
                    // Preparing shows the new track's title, switches to the pause button, stops
                    // the blink and zeroes the time.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the bar to 0:00 and shows the play button.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        // keep an error message shown
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // Any status other than no_track is blanked. For example, a title left
                            // by an error broadcast becomes empty, while the no_track text stays.
                            setTrackTitle("");
                        }
                        break;
                    // Playing calls updateSeekBar, which sets the bar's maximum and restarts
                    // progressUpdater.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    // Paused keeps the bar where it is and makes the time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                    }
                    // The list is redrawn after each state change so rows can show the new player
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }

                } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                    // An empty text shows no_track. A non-empty text is replaced by an empty title
                    // when the service is stopped and the current title is something other than
                    // no_track.
                    String statusMessage = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                    if (statusMessage == null || statusMessage.length() == 0) {
                        statusMessage = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            statusMessage = "";
                        }
                    }
                    setTrackTitle(statusMessage);
                } else if (BROADCAST_TRACK_CHANGED.equals(action)) {
                    // nothing to do

                } else if (BROADCAST_ERROR.equals(action)) {
                    // A null message leaves the current title as it is.
                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    // Updates the cache state of all playlist items
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set by whoever creates the task before execute; doInBackground uses it without a
         * null check.
         */
        Audio317423 activity;

        /**
         * Runs off the UI thread and reads the activity's playlist and services. It returns
         * Boolean.TRUE when any cache entry was changed, so onPostExecute knows to redraw the
         * list.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            // Without a playlist or a bound cache service there is nothing to compare, and the
            // result is false.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cachingEnabled = CachePolicy.isCacheEnabled();
                boolean downloadAllowed = CachePolicy.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Only when the service plays this same list can one of its items be the
                    // service's current item. Otherwise AudioItem.empty() is used so the
                    // comparison below always has an item.
                    boolean playThis = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = activity.playlist.size();
                    changed = false;
                    // The loop stops early once the task is cancelled; entries already changed
                    // stay changed.
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String url = audioItem.uri;
                            boolean currentItemSame = audioItem.matches(currentItem);

                            // Only URLs that already have a cache entry get their completeness and
                            // status checked.
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.get(url);

                                // a cached item whose file can't be used is marked as not cached
                                if (cacheItem.complete && !(cachingEnabled && activity.isCacheFileAvailable(url))) {
                                    activity.cacheService.setComplete(url, false);
                                    changed = true;
                                }

                                CacheItem.Status itemState = cacheItem.status;
                                // With auto download allowed, a QUEUED entry resumes its download,
                                // but only for cacheable items that are not live streams.
                                if (downloadAllowed && itemState == CacheItem.Status.QUEUED) {
                                    // resume download if item is queued
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri, false, false);
                                    }
                                } else if ((itemState == CacheItem.Status.PLAYING
                                        || itemState == CacheItem.Status.STREAMING)
                                        && (!playThis || !currentItemSame)) {
                                    // A PLAYING or STREAMING mark left on an item the service is
                                    // no longer playing is reset to STOPPED.
                                    activity.cacheService.setStatus(url, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current item gets STREAMING, PLAYING or PAUSED from
                            // the live player state; a stopped service leaves its status alone.
                            if (playThis && currentItemSame) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.Status.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.Status.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only completeness is checked: a complete entry whose file
                    // is missing or whose caching is off is marked incomplete.
                    final int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String url = audioItem.uri;
                            if (activity.cacheService.contains(url) && activity.cacheService.get(url).complete
                                    && !(cachingEnabled && activity.isCacheFileAvailable(url))) {
                                activity.cacheService.setComplete(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            return changed;
        }

        /**
         * Runs on the UI thread and redraws the list only when the task was not cancelled and
         * something changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
            // nothing to do
        }
    }

    /**
     * Builds share text from an item. The title comes first, then album, artist and year in
     * brackets joined by ", ", then the URI when the item is remote. Example: title "Theme", no
     * album, artist "Band", year "2004" gives "Theme (Band, 2004)". A null item gives "" without
     * the listening_to wrapper.
     */
    private String describeTrack(AudioItem audioItem) {
        String trackDescription = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasMetadata = false;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // A title is required for the bracketed metadata; without a title only the URI is
                // used.
                trackDescription = audioItem.title;
                if (hasAlbum || hasArtist || hasYear) {
                    hasMetadata = true;
                }

                // The bracket parts go in the order album, artist, year, each separated by ", "
                // only when one comes before it.
                if (hasMetadata) {
                    trackDescription += " (";
                    if (hasAlbum) {
                        trackDescription += album;
                        if (hasArtist) {
                            trackDescription += ", " + artist;
                        }
                        if (hasYear) {
                            trackDescription += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            trackDescription += artist;
                            if (hasYear) {
                                trackDescription += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                trackDescription += year;
                            }
                        }
                    }
                    trackDescription += ")";
                }
                // Remote items add their URI after one space.
                if (audioItem.isRemote()) {
                    if (trackDescription.length() > 0) {
                        trackDescription += " ";
                    }
                    trackDescription += audioItem.uri;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                // An item without a title but with a URI is described by the URI alone.
                trackDescription = audioItem.uri;
            }
        }
        // A result that is not empty is wrapped in the listening_to string.
        if (trackDescription.length() > 0) {
            trackDescription = getString(R.string.listening_to, trackDescription);
        }
        return trackDescription;
    }

    /**
     * True for any non-null text that differs from lastBadHtml, so with lastBadHtml still null
     * every non-null URI counts as new.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * True only when the cache service is bound, the URL is non-empty and a file exists at the
     * cache path for that URL.
     */
    private boolean isCacheFileAvailable(String url) {
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getPath(url)).exists();
    }

    /**
     * Asks the playlist manager service to read the user playlist file, passing the allowed age in
     * milliseconds. PlaylistManagerReceiver reacts to the LOADED and NOT_LOADED broadcasts.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_LOAD, null, this, Audio317423_PlaylistManager.class);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, FILENAME_USER_PLAYLIST_JSON);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
        startService(intent);
    }

    /**
     * Yields "audio_event": the lower-cased EVENT_AUDIO joined to "event" with an underscore.
     */
    private static String getEventName() {
        return EVENT_AUDIO.toLowerCase() + "_" + "event";
    }

    /**
     * Saves the request, then asks the user to open the system write-settings screen for this
     * package. onActivityResult picks the request up again with code
     * PERMISSION_REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettings(final int requestType, final int position) {
        permissionRequestType = requestType;
        pendingPosition = position;

        String message = getString(R.string.write_settings_permission_request);
        // showConfirmDialog sends both OK and Cancel to this listener, so "which" tells them
        // apart; Cancel and a dismissed dialog both drop the pending request.
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The URI names this app's own package, so the settings screen opens on its
                    // entry.
                    intent.setData(Uri.parse("package:com.gallavo.naruto.ringtones.offline"));
                    startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    // fall through
                default:
                    permissionRequestType = -1;
                    pendingPosition = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestType = -1;
                pendingPosition = -1;
            }
        });
    }

    /**
     * Second step of a sound request, reached once writing system settings is allowed. It needs
     * WRITE_EXTERNAL_STORAGE, and the request type doubles as the permission request code so
     * onRequestPermissionsResult can tell which sound to set.
     */
    private void saveTrackWithPermission(final int requestType, final int position) {
        permissionRequestType = requestType;
        pendingPosition = position;

        // When the permission is missing, the user either sees an explanation first or gets the
        // system prompt directly. The pending request stays stored for the result callback.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio317423.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestType);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            // fall through
                        default:
                            permissionRequestType = -1;
                            pendingPosition = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestType = -1;
                        pendingPosition = -1;
                    }
                });

            } else {
                // The answer arrives in onRequestPermissionsResult with requestType as its code.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
            }
        } else {
            // With the permission already granted, the sound is set at once. Codes 1, 2 and 3 map
            // to ringtone, notification and alarm; any other code does nothing.
            switch (requestType) {
            case PERMISSION_REQUEST_RINGTONE:
                setRingtoneForType(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                setRingtoneForType(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_REQUEST_ALARM:
                setRingtoneForType(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            // The request is finished either way, so both pending fields go back to -1.
            permissionRequestType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The Toast is created once with empty text; later calls only replace the text and
            // show it again.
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
     * Fills the trackInfo* fields for one item. Artist, album and year are always emptied here, so
     * onPrepareDialog hides those sections.
     */
    private void fillTrackInfo(AudioItem item, DownloadResult result) {
        // DownloadResult.empty() is compared by reference, so any other result object, even an
        // empty-looking one, counts as a real result.
        if (result != null && result != DownloadResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // A song title from the result goes under the item title after a blank line, using the
            // platform line separator.
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Builds five lines: online or offline (online when status is non-zero), current and
            // unique listeners, peak listeners, max listeners, then bitrate.
            trackInfoShoutcast = new StringBuilder()
                    .append(result.status != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Hands newPlaylist to the service while keeping the playing track. If the service plays a
     * list from another source that does not match newPlaylist, the service is left untouched.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist liveQueue = audioService.getPlaylist();
            if (liveQueue != null) {
                Playlist.checkConsistency();
                // The track index is carried over only when the service's list and this screen's
                // old list come from different sources; otherwise newPlaylist keeps its own index.
                if (!liveQueue.sameSource(playlist)) {
                    if (!liveQueue.isSameAs(newPlaylist)) {
                        return;
                    }
                    // carry the current track over to the new playlist
                    int index = liveQueue.getCurrentIndex();
                    // The live index is trusted only if it points at the service's current item.
                    // Otherwise the current item is searched in newPlaylist, first as an item and
                    // then by URI; -1 means it was not found.
                    if (index == -1 || !AudioItem.areSame(liveQueue.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found or out of range leaves newPlaylist's own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's player state, so rows and savePlaybackState see
                // the live state.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached whenever the service exists, including when it held no playlist before.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Needs currentTimeView; forcing VISIBLE keeps the time from staying hidden if the blink
     * stopped on an off tick.
     */
    private void stopTimeBlink() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starting an already running blink is left to BlinkHandler.
     */
    private void startTimeBlink() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * Zeroes progress and time. The bar is looked up again if onStop dropped it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            // try again
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Both indicators read the stored modes, so they match preferences even while the service
     * holds other values.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    /**
     * A toolbar color of -1 leaves the controls bar as it is. The status bar color goes to
     * applyThemeColors, where -1 means the control colors come from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarBackgroundColor, int statusBarColor) {
        if (toolbarBackgroundColor != -1) {
            toolbarColor = toolbarBackgroundColor;

            LinearLayout toolbarControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (toolbarControlsLayout != null) {
                toolbarControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(statusBarColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Lays out the screen with audio_main; onCreate then inflates the controls into the
     * music_controls stub inside it.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio317423_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Parent screens are listed in the activity_000_classes resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    /**
     * Return from the write-settings screen. If the user allowed it and a request is pending, the
     * flow moves on to the storage permission step; otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestType != -1 && pendingPosition != -1) {
                    saveTrackWithPermission(permissionRequestType, pendingPosition);
                }
            } else {
                permissionRequestType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles the control bar buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play first hands this screen's playlist to the service, then sends the play action
            // with the current index, or 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go through the service only while it plays this list.
                // Otherwise only the local index moves and the list is redrawn without starting
                // playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Next moves with AdvanceReason.MANUAL, which the playlist can treat differently
                // from automatic advances.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the stored mode.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
                // toast.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Sets up views and listeners, restores saved state, and decides where the playlist comes
     * from. It also loads the ad and applies theme colors; service binding and receivers wait for
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio317423_activity_title);

        // The music controls are inflated into the ViewStub; if inflation returns no view, the
        // stub is hidden.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout.
            viewStub.setInflatedId(View.NO_ID);

            View controlsView = viewStub.inflate();
            // When inflation returns no view, the stub is hidden.
            if (controlsView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Buttons found here are kept in fields for updatePlayPauseButtons; the others are only
        // wired to onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton skipButton = (ImageButton) findViewById(R.id.prev);
        if (skipButton != null) {
            skipButton.setOnClickListener(this);
        }

        ImageButton forwardButton = (ImageButton) findViewById(R.id.next);
        if (forwardButton != null) {
            forwardButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The RecyclerView is used without a null check, so audio_main must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app name id is read once and reused for the share fallback text.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean trackInfoRequested;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_7_HTML);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            // A fetch in progress or a visible info dialog counts as requested track info and
            // shortens the playlist's allowed age to 0 below.
            trackInfoRequested = pendingTrackItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);

            // The saved title is shown again before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
        } else {
            trackInfoRequested = false;
        }

        // A restored pending start request is never kept; only a new service connection or adapter
        // refresh can start playback.
        playlistPending = false;
        // If the manager service is not busy, this screen starts the work itself. Otherwise it
        // only restores flags and, while an expansion runs, shows progress.
        if (!Audio317423_PlaylistManager.isLoading(this)) {
            // Expandable lists come from the saved JSON file through the manager service; the
            // receiver fills in the playlist later.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio317423_track_types, R.array.Audio317423_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: with no info dialog involved the file may be up to 86,400,000 ms old;
                // after a recreation with track info showing, 0 is passed.
                long maxAgeMillis = (!showingTrackInfo && !trackInfoRequested) ? TRACK_INFO_MAX_AGE_MILLIS : 0L;

                loadPlaylist(maxAgeMillis);
            } else {
                // Plain lists are built synchronously from the four resource arrays and shown at
                // once.
                Playlist.PlaylistExpander newPlaylistExpander = new Playlist.PlaylistExpander(this);
                newPlaylistExpander.id = PLAYLIST_ID;
                newPlaylistExpander = newPlaylistExpander.fromResources(this, R.array.Audio317423_track_files, R.array.Audio317423_track_titles,
                                                            R.array.Audio317423_track_descriptions, R.array.Audio317423_track_types);
                newPlaylistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;

                // Modes come from preferences so a new list starts with the user's last choice.
                newPlaylistExpander.shuffleMode = loadShuffleMode();
                newPlaylistExpander.repeatMode = loadRepeatMode();

                newPlaylistExpander.ownerClassName = getClass().getName();
                playlist = newPlaylistExpander.build();

                refreshAdapter();
            }
        } else {
            // A fresh start during a running load still works out whether the refresh item is
            // needed. After recreation the saved flags are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio317423_track_types, R.array.Audio317423_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio317423_PlaylistManager.isExpanding(this)) {
                showRefreshing();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);

        // The rotation at creation is kept in displayRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the control colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Creates the two managed dialogs. Both clear their state flags when closed, so
     * onSaveInstanceState records only a dialog that is still up.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {

        case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            // OK and cancel both clear showingTrackInfo; the view stays in trackInfoView for
            // onPrepareDialog and onSaveInstanceState.
            dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    showingTrackInfo = false;
                }
            }).create();
            break;

        // Indeterminate progress shown while track info is fetched. The fetch itself starts in
        // onPrepareDialog.
        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    // Cancelling stops the fetch and removes the dialog, so the next showDialog
                    // builds and prepares a fresh one. Without a running task the cancel does
                    // nothing else.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;

        }
        return dialog;
    }

    /**
     * Share is pinned to the action bar or removed, and refresh is kept only for expandable lists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // A progress request made before the menu existed is applied now that refreshItem is
            // known.
            if (startProgressWhenReady) {
                showRefreshing();
            }
        } else {
            // Without a refresh action, refreshItem stays null so showRefreshing and
            // hideRefreshing only touch startProgressWhenReady.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // no icons in the overflow menu
        boolean iconsVisible = false;
        return super.onCreateOptionsMenu(inflater, menu, iconsVisible);
    }

    /**
     * Stops any running info fetch and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Returns true for items handled here; any other item, and the two shuffle items, also go to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {

        // This item only shows the no_current_track message.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        // Refresh stores the list position and current index first, then rebuilds the list through
        // the manager service.
        case R.id.refresh:
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        // Each repeat item needs a playlist; without one it falls through to the superclass.
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        // Share text comes from the service when it has a loaded track: the now-playing text
        // wrapped in listening_to, plus the URI for remote items.
        case R.id.share:
            String trackDescription = "";
            if (audioService != null && audioService.isTrackLoaded()) {
                String liveTitle = audioService.getNowPlayingText();
                if (liveTitle != null && liveTitle.length() > 0 && !liveTitle.equals(getString(R.string.no_track))) {
                    trackDescription = getString(R.string.listening_to, liveTitle);
                }
                AudioItem live = audioService.getCurrentItem();
                if (live != null && live.isRemote()) {
                    if (trackDescription.length() > 0) {
                        trackDescription += " ";
                    }
                    trackDescription += live.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // Without a loaded track in the service, the local current item is described by
                // describeTrack.
                trackDescription = describeTrack(playlist.getCurrentItem());
            }
            // Nothing to describe falls back to a listening_to text built from the app's name.
            if (trackDescription.length() == 0) {
                trackDescription = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
            }

            // A plain-text ACTION_SEND lets the user pick the app that receives the description.
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);

            startActivity(shareIntent);
            handled = true;
            break;

        // The shuffle items store the mode and leave handled false, so super.onOptionsItemSelected
        // also sees them.
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        // Stop is sent to the service only while it is known.
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;

        default:
            handled = false;
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and current track every time the screen loses focus.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        // Cleared here; set again only when a configuration change retains this instance.
        retainedInstance = false;
    }

    /**
     * Fills the info dialog from the trackInfo* fields, or starts the fetch behind the progress
     * dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // The info view is filled only while showingTrackInfo is set and the view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows track_has_no_title instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, trackInfoShoutcast and description follow one pattern:
                // heading, divider and text are shown when the text is non-empty and hidden
                // otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The saved scroll is applied after a post, once the new text has been
                        // laid out and the scroll range is known.
                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            final ScrollView scrollViewFinal = scrollView;
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollViewFinal.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Starts the fetch for pendingTrackItem; when there is none, an error runnable is
            // posted instead.
            AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {
                // Live streams are queried over the network with Downloader, but only when the URI
                // differs from lastBadHtml; otherwise the dialog shows the item with an empty
                // result.
                if (audioItem.type.isLiveStream()) {
                    if (hasNewHtml(audioItem.uri)) {
                        pendingTrackItem = audioItem;
                        Downloader getItemTask = new Downloader(new Audio317423_TrackDownloadListener(this, audioItem));
                        trackInfoTask = getItemTask;
                        getItemTask.execute(new String[] { audioItem.uri });
                    } else {
                        showTrackInfo(audioItem, DownloadResult.empty());
                    }
                } else {
                    // Other items are read locally. Assets go through their file descriptor;
                    // everything else goes through the cache task by URI. Both report to
                    // Audio317423_TrackInfoCallback.
                    pendingTrackItem = audioItem;
                    TrackInfoListener callback = new Audio317423_TrackInfoCallback(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetTrackInfoTask getItemTask = new AssetTrackInfoTask(callback);
                        trackInfoTask = getItemTask;
                        try {
                            String uri = audioItem.uri;
                            String folder = playlist.folder;
                            // Example: folder "tones" and uri "a.mp3" give "tones/a.mp3"; a null
                            // or empty folder gives "a.mp3".
                            String assetName = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            getItemTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetName) });
                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch ends at once and a runnable
                            // is posted for this item.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio317423_ShowTrackInfoRunnable(this, audioItem));
                            }
                        }
                    } else {
                        CacheTrackInfoTask getItemTask = new CacheTrackInfoTask(callback);
                        trackInfoTask = getItemTask;
                        getItemTask.execute(new String[] { audioItem.uri });
                    }
                }
            } else if (handler != null) {
                // With no pending item, an error runnable is posted through the handler.
                handler.post(new Audio317423_TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null) {
                // SEQUENTIAL checks shuffle_mode_off; any other mode checks shuffle_mode_on.
                MenuItem shuffleModeCheckedItem = shuffleModeMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (shuffleModeCheckedItem != null) {
                    shuffleModeCheckedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int modeId;
                // Each repeat mode checks its own item; any unknown mode checks repeat_mode_off.
                switch (repeatMode) {
                case OFF:
                    modeId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    modeId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    modeId = R.id.repeat_mode_all;
                    break;
                default:
                    modeId = R.id.repeat_mode_off;
                    break;
                }

                MenuItem repeatModeCheckedItem = repeatModeMenu.findItem(modeId);
                if (repeatModeCheckedItem != null) {
                    repeatModeCheckedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Result of the storage permission prompt. The request code tells which sound type to set for
     * pendingPosition, and only a granted first result sets it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case PERMISSION_REQUEST_RINGTONE:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneForType(pendingPosition, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case PERMISSION_REQUEST_NOTIFICATION:
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneForType(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case PERMISSION_REQUEST_ALARM:
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneForType(pendingPosition, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // Every result, granted or not, ends the pending request.
        permissionRequestType = -1;
        pendingPosition = -1;
    }

    /**
     * For expandable lists, resumes ads and refreshes the playlist based on the manager's status:
     * EXPANDED triggers a new expansion, and SAVED reloads the file with the 24-hour limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();

            PlaylistStatus playlistStatus = Audio317423_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(TRACK_INFO_MAX_AGE_MILLIS);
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
     * Marks that this instance is kept across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the state onCreate reads back: info dialog state and texts, the pending fetch,
     * refresh flags and the title text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A null pending item is left out, so getParcelable in onCreate returns null for it.
        if (pendingTrackItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(KEY_LAST_BAD_7_HTML, lastBadHtml);

        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

        // keep the scroll position of the track info dialog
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

        // Saving startProgressWhenReady lets a progress request made before the menu existed
        // survive recreation.
        outState.putBoolean(KEY_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Binds AudioService once, registers the three receivers once, and refreshes the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The two flags keep a bind that is already done or requested from being made twice.
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            Intent intent = new Intent(ACTION_START_AUDIO, null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            // BIND_AUTO_CREATE creates the service if it is not running; the connection then calls
            // onServiceConnected.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The null checks register each receiver at most once between onStart and onStop.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
            filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(BROADCAST_POSITION_CHANGED);
            filter.addAction(BROADCAST_TRACK_CHANGED);
            filter.addAction(BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(SET_RINGTONE_BROADCAST_RINGTONE_SET);
            filter.addAction(SET_RINGTONE_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(PLAYLIST_MANAGER_BROADCAST_LOADED);
            filter.addAction(PLAYLIST_MANAGER_BROADCAST_NOT_LOADED);
            filter.addAction(PLAYLIST_MANAGER_BROADCAST_SAVED);
            filter.addAction(PLAYLIST_MANAGER_BROADCAST_EXPANDED);
            filter.addAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs before the service connects too; without a service the bar is just disabled.
        updateSeekBar();
    }

    /**
     * Saves the list, cancels background work, releases the binding and receivers, and drops view
     * references.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved unless the manager is already saving.
        if (playlistExpandable && !Audio317423_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A pending bind is undone too. serviceStartRequested is cleared with the binding so the
        // next onStart binds again.
        if (serviceBound || serviceStartRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }
        // The blink starts again when the next start connects to a paused service.
        stopTimeBlink();

        // Each receiver is unregistered and nulled so the next onStart registers a new one.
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

        // Dropped so the next setTrackTitle and updateSeekBar look the views up again.
        trackTitleView = null;
        seekBar = null;

        // The progress action view is collapsed so it is not left expanded for the next start.
        hideRefreshing();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Colors the controls. Play, pause, skip buttons, title and times use highlightColor. The
     * shuffle and repeat indicators start in dimColor until updateShuffleIndicator or
     * updateRepeatIndicator brighten them for an active mode.
     */
    private void applyThemeColors(int darkColor) {
        // -1 means: derive the control color from the toolbar theme
        if (darkColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                highlightColor = ThemeUtils.getDefaultColor(ThemeUtils.getTextColors(this, toolbarTheme));
            }
        } else {
            highlightColor = darkColor;
        }
        // dimColor starts equal to highlightColor and changes only when a toolbar theme is found.
        dimColor = highlightColor;

        // The inactive color is derived from the theme's text colors and the chosen highlight.
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            dimColor = ThemeUtils.getInactiveColor(ThemeUtils.getTextColors(this, toolbarTheme), highlightColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(highlightColor);
        }

        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(highlightColor);
        }

        ImageView skipButton = (ImageView) findViewById(R.id.prev);
        if (skipButton != null) {
            skipButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(highlightColor);
        }
    }

    /**
     * Starts SetRingtoneService for the item at position with the given type. Each failed check
     * shows a toast instead: storage not mounted, no playlist, no item at that position, a live
     * stream, or a ringtone on a device without phone service.
     */
    private void setRingtoneForType(int position, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        // External storage must be mounted before any playlist check.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                // An out-of-range position leaves audioItem null and leads to the
                // could-not-get-item message.
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG)
                                    .show();
                    } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // Only the ringtone type needs phone service; notification and alarm
                        // sounds are still allowed.
                        Toast.makeText(Audio317423.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The folder travels with the item so the service can locate asset tracks
                        // the same way onPrepareDialog does.
                        Intent intent = new Intent(Audio317423.this, SetRingtoneService.class);
                        intent.putExtra(SET_RINGTONE_EXTRA_AUDIO_ITEM, audioItem);
                        intent.putExtra(SET_RINGTONE_EXTRA_AUDIO_FOLDER, playlist.folder);
                        intent.putExtra(SET_RINGTONE_EXTRA_RINGTONE_TYPE, ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the total time text, looking the view up again if the field is null.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            // try again
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Sets the current time text, looking the view up again if the field is null.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            // try again
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Makes index the current track and asks the service to play it. Nothing is sent unless the
     * adapter has an item at index and the service is known.
     */
    private void playTrackAt(int index) {

        if (playlist != null) {
            // The local index changes before the service gets the playlist, so the list it
            // receives already points at the chosen track.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            startService(intent);

            // Dropping the title view makes the next updateSeekBar call setTrackTitle with the new
            // now-playing text.
            trackTitleView = null;

            // When not bound yet, the same intent is used to bind; the connection then refreshes
            // the controls.
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Applies a shuffle mode to this screen's list and to the service's list, stores it and
     * optionally shows a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // SHUFFLE reorders this screen's list at once.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        final Playlist liveQueue = audioService != null ? audioService.getPlaylist() : null;
        if (liveQueue != null) {
            liveQueue.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when its order differs from this screen's
                // list after that shuffle. When both lists have the same order, including when
                // they are one shared object, it is not shuffled a second time.
                if (playlist == null || !liveQueue.hasSameOrder(playlist)) {
                    liveQueue.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences = getSharedPreferences(MAIN_PREFERENCE_FILE, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(KEY_SHUFFLE_MODE, shuffleMode.name());
                // commit writes synchronously, so loadShuffleMode right after sees the new value.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies a repeat mode to the service and to this screen's list, stores it and optionally
     * shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getSharedPreferences(MAIN_PREFERENCE_FILE, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and uses the highlight color; SEQUENTIAL and any other
     * mode show the plain icon dimmed.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * OFF and unknown modes show the dimmed repeat icon. ONE_TRACK switches to the repeat-one
     * icon, and ALL_TRACKS uses the plain repeat icon; both are highlighted.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
            case OFF:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                repeatButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Shows a message with OK and Cancel, both reported to okListener with their button value;
     * closing it otherwise goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing is true and the service
     * holds this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingHere = (playing && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingHere) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingHere) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks the manager service to rebuild the playlist from the four resource arrays and to save
     * it afterwards. The EXPANDED broadcast brings the result back, and refresh progress is shown
     * meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_EXPAND, null, getApplicationContext(), Audio317423_PlaylistManager.class);
        Playlist.PlaylistExpander newPlaylistExpander = new Playlist.PlaylistExpander(this);
        newPlaylistExpander.id = PLAYLIST_ID;
        newPlaylistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        newPlaylistExpander.shuffleMode = loadShuffleMode();
        newPlaylistExpander.repeatMode = loadRepeatMode();
        newPlaylistExpander.ownerClassName = getClass().getName();
        // The prepared empty playlist is handed over through a static setter; the intent carries
        // only resource ids and the file name.
        Audio317423_PlaylistManager.setPlaylist(newPlaylistExpander.build());

        intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, R.array.Audio317423_track_files);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, R.array.Audio317423_track_titles);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio317423_track_descriptions);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, R.array.Audio317423_track_types);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, FILENAME_USER_PLAYLIST_JSON);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, true);

        startService(intent);

        // PlaylistManagerReceiver hides the progress on EXPANDED or ERROR_EXPANDING, and onStop
        // hides it too.
        showRefreshing();
    }

    /**
     * Creates the adapter on first use and later only swaps in the current playlist, then restores
     * the saved scroll row.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio317423);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // restore the scroll position
            SharedPreferences namedSettings = getPreferences(Context.MODE_PRIVATE);
            if (namedSettings != null) {
                // "listIndex" is written by savePlaybackState; 0 is used when nothing was saved.
                int listIndex = namedSettings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending start plays track 0 only if the service is stopped, or paused on a
            // different list, so a paused track of this list is not restarted.
            if (playlistPending && playlist != null && audioService != null) {
                boolean liveQueueSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !liveQueueSame)) {
                    playTrackAt(0);
                }
                playlistPending = false;
            }
        }
    }

    /**
     * Returns the stored repeat mode, OFF when none is stored. An unknown stored name makes
     * valueOf throw. The fallback to playlist or service values is used only if no preferences
     * object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        String keyModeName = KEY_REPEAT_MODE;
        SharedPreferences preferences = getSharedPreferences(MAIN_PREFERENCE_FILE, Context.MODE_PRIVATE);
        if (preferences != null) {
            String repeatModeName = preferences.getString(keyModeName, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same as loadRepeatMode, for the shuffle mode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        String keyModeName = KEY_SHUFFLE_MODE;
        SharedPreferences preferences = getSharedPreferences(MAIN_PREFERENCE_FILE, Context.MODE_PRIVATE);
        if (preferences != null) {
            String shuffleModeName = preferences.getString(keyModeName, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row and, when a playlist exists, its player state and current
     * index in the activity's preferences.
     */
    private void savePlaybackState() {
        // store the list index and the current track
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example while the list is empty; 0 is stored
            // instead.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences namedSettings = getPreferences(Context.MODE_PRIVATE);
            if (namedSettings != null) {
                SharedPreferences.Editor editor = namedSettings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString(KEY_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(KEY_TRACK_INDEX, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * "Playing" here only means the service holds a list matching this screen's; the service may
     * be paused or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Before API 23 there is no per-app check, so it returns true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true; // older API levels don't require this permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Only a reported PHONE_TYPE_NONE counts as no phone; a missing TelephonyManager still counts
     * as having one.
     */
    private boolean hasPhoneService() {
        boolean hasPhoneService = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasPhoneService = false;
        }
        return hasPhoneService;
    }

    /**
     * Expanding the refresh item's action view shows the progress; the flag is cleared because the
     * request has been carried out.
     */
    private void showRefreshing() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            // the menu is not ready yet, so show it once it is
            startProgressWhenReady = true;
        }
    }

    /**
     * Always clears the flag, so a delayed progress request does not show after the work ended.
     */
    private void hideRefreshing() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. The bar is enabled
     * only while the service holds this screen's list.
     */
    private void updateSeekBar() {
        // The view is looked up on every call, since onStop drops the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {

                seekBar.setEnabled(true);

                // With no loaded track the bar stays enabled at 0 and keeps its old maximum.
                if (audioService.isTrackLoaded()) {

                    // The bar's range is the track duration, so progress values are positions in
                    // the same unit the service reports.
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed only after playTrackAt or onStop has dropped the
                    // view, so it is not rewritten on every call.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalDuration = audioService.getDuration();
                    if (totalDuration != -1) {
                        setTotalTimeText(TimeFormatter.format(totalDuration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the once-per-second progressUpdater loop while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on every call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags act. They seek the service only while it holds this
                        // list, but the time text follows the thumb in both cases.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                        // nothing to do
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                        // nothing to do
                    }
                });

                // Button state follows the service's playing flag.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Package-private so fetch callbacks can report a result. Task fields are cleared at once, and
     * the dialog work is posted to the handler's thread.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            // The progress dialog is removed before the info dialog is shown, with a fresh scroll
            // position of 0.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Hands the current playlist to the manager through its static setter and starts SAVE. The
     * SAVED broadcast that follows changes nothing on screen.
     */
    private void savePlaylist() {
        Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_SAVE, null, this, Audio317423_PlaylistManager.class);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, FILENAME_USER_PLAYLIST_JSON);
        Audio317423_PlaylistManager.setPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Name of the sound type used in error messages. Only the three RingtoneManager types are
     * accepted; any other value throws IllegalArgumentException.
     */
    private String getTypeName(int ringtoneType) {
        String typeName;
        switch (ringtoneType) {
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
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * statusText is updated even when no title view is found, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            // try again
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Tapping a row plays it; negative positions are ignored.
     */
    @Override
    public final void onItemSelected(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Adds the actions for one row. The header shows the track title. Track info is offered when
     * an item exists, ringtone only on devices with phone service, then notification, alarm and
     * share as their flags allow. Each entry uses the row position as its item id.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);

                // Group 6 is the track info action handled in onContextItemSelected.
                int groupId = 6;
                int itemId = position;
                int order = Menu.NONE;
                int titleResId = R.string.audio_context_menu_track_info;
                menu.add(groupId, itemId, order, titleResId);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The group ids 1 to 4 pick the ringtone, notification, alarm and share branches in
            // onContextItemSelected.
            if (ringtoneMenuEnabled && hasPhoneService()) {
                int groupId = 1;
                int itemId = position;
                int order = Menu.NONE;
                int titleResId = R.string.audio_context_menu_ringtone;
                menu.add(groupId, itemId, order, titleResId);
            }

            if (notificationMenuEnabled) {
                int groupId = 2;
                int itemId = position;
                int order = Menu.NONE;
                int titleResId = R.string.audio_context_menu_notification_sound;
                menu.add(groupId, itemId, order, titleResId);
            }

            if (alarmMenuEnabled) {
                int groupId = 3;
                int itemId = position;
                int order = Menu.NONE;
                int titleResId = R.string.audio_context_menu_alarm_sound;
                menu.add(groupId, itemId, order, titleResId);
            }

            if (shareMenuEnabled) {
                int groupId = 4;
                int itemId = position;
                int order = Menu.NONE;
                int titleResId = R.string.audio_context_menu_share;
                menu.add(groupId, itemId, order, titleResId);
            }
        }
    }

    // the menu group id selects the action, the item id is the track position
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Returns true for every group handled here, even when its checks did nothing; unknown
        // groups return the superclass result.
        boolean handled;
        int position = item.getItemId();
        // NO_ID is -1, which no row position can be, so such items go to the superclass.
        if (position == View.NO_ID) {
            handled = super.onContextItemSelected(item);
        } else {
            switch (item.getGroupId()) {

            // Sound groups check the write-settings permission first; when it is missing the
            // request waits for onActivityResult.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        saveTrackWithPermission(PERMISSION_REQUEST_RINGTONE, position);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_RINGTONE, position);
                    }
                }
                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        saveTrackWithPermission(PERMISSION_REQUEST_NOTIFICATION, position);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_NOTIFICATION, position);
                    }
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        saveTrackWithPermission(PERMISSION_REQUEST_ALARM, position);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_ALARM, position);
                    }
                }
                break;

            // Shares describeTrack's text, or the app-name fallback when the item yields no
            // description.
            case 4:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String trackDescription = describeTrack(audioItem);
                            if (trackDescription.length() == 0) {
                                trackDescription = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);

                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Stores the item and shows the progress dialog; onPrepareDialog starts the fetch for
            // it.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Groups 11 and 12 download a cacheable, non-live item, with and without autoplay. The
            // call goes to the bound cache service, or to an AudioCacheService start intent while
            // none is bound.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, true);
                        } else {
                            Intent intent = new Intent(CACHE_ACTION_DOWNLOAD, null, getApplicationContext(),
                                                       AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                            intent.putExtra(EXTRA_AUTOPLAY, true);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, false);
                        } else {
                            Intent intent = new Intent(CACHE_ACTION_DOWNLOAD, null, getApplicationContext(),
                                                       AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                            intent.putExtra(EXTRA_AUTOPLAY, false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancelling a download needs a bound cache service; without one nothing happens.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Groups 14 and 15 both play the row.
            case 14:
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 15:
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Groups 16 and 17 pause or stop only when the row is the current track of the list
            // the service holds.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean contains = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                    if (contains) {
                        audioService.resumePosition = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    boolean contains = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                    if (contains) {
                        audioService.resumePosition = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;

            // Rewinds the row. For the service's current track it seeks to 0; in every case it
            // also resets the cached progress when the cache service is bound, then redraws the
            // list.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean contains = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                    boolean updateList;
                    if (contains) {
                        audioService.resumePosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.uriAt(position), 0);
                        }
                        updateList = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.uriAt(position), 0);
                        updateList = true;
                    } else {
                        updateList = false;
                    }

                    if (updateList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached file for the row, through the bound service or a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent(CACHE_ACTION_DELETE, null, getApplicationContext(),
                                                       AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            // Unknown groups return the superclass result directly and skip handled below.
            default:
                return super.onContextItemSelected(item);
            }

            handled = true;
        }

        return handled;
    }
}
