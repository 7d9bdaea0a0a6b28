/*
 * Shows a playlist of audio tracks in a RecyclerView with playback controls, and drives an
 * AudioService through a bound connection and start intents. From each row the user can set the
 * track as ringtone, notification or alarm sound, share it, manage its cached copy, or open a
 * track-info dialog. The playlist is either built at once from resource arrays or, when
 * Playlist.isExpandable says so, loaded, expanded and saved by Audio322599_PlaylistManager, whose
 * results come back as broadcasts to PlaylistManagerReceiver. onStart binds the playback service
 * and registers the playback, ringtone and playlist receivers, and onStop unbinds and unregisters
 * them. Shuffle and repeat modes live in a shared-preferences file and are copied onto both the
 * activity's playlist and the service's. Setting a sound runs a chain of permission steps, and
 * pendingRingtoneType and pendingItemIndex hold the request across the system screens.
 */
package com.gallavo.naruto.ringtones.offline;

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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Audio322599 extends AndromoActivity implements View.OnClickListener,
                                                 PlaylistAdapter.OnItemSelectedListener,
                                                 PlaylistAdapter.OnItemLongClickListener
{
	/**
	 * Static, so one helper serves every instance; isParentReachable passes this activity and the
	 * string "material" to it.
	 */
	private static AndromoActivity.ParentChecker sActivityHelper = new AndromoActivity.ParentChecker();
	private static boolean sFirstRun = true;
	/**
	 * Last text passed to setTrackTitle. It is saved as "StatusText", put back on the title view
	 * in onCreate, and compared with the no_track string when playback stops so a cleared title is
	 * not cleared twice.
	 */
	private String statusText;
	/**
	 * Content view of the track-info dialog, inflated in onCreateDialog; onPrepareDialog fills its
	 * sections and onSaveInstanceState reads the scroll offset of its scroll view.
	 */
	private View trackInfoView;
    /**
     * Texts shown by the track-info dialog. showTrackInfo sets them, onSaveInstanceState and
     * onCreate carry them across recreation, and onPrepareDialog hides any section whose text is
     * null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
	/**
	 * The running track-info fetch, a Downloader, AssetTrackInfoTask or CacheTrackInfoTask. It is
	 * cancelled by the progress dialog's cancel listener and by onDestroy, and cleared by
	 * showTrackInfo when a result arrives.
	 */
	TrackInfoLoader trackInfoTask;
	/**
	 * Item whose info is being fetched. The track-info menu action sets it before showing the
	 * progress dialog, which reads it to start the fetch; it is parcelled as "GettingTrackInfo",
	 * and a restored non-null value makes onCreate load the playlist with a max age of 0.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Reference compared by hasNewStatusHtml; a live stream whose uri equals it skips the download
	 * and shows its info at once. Declared volatile, so a write on another thread becomes visible
	 * to the UI thread.
	 */
	volatile String lastStatusHtml;
    /**
     * True while the track-info dialog is meant to be up; its OK button and its cancel listener
     * clear it, and a true value on recreation makes onCreate ask for the playlist with a max age
     * of 0.
     */
    boolean showingTrackInfo;
    private boolean retainingInstance;
	/**
	 * When true, the next playback connection or refreshPlaylistView starts track 0 and resets it;
	 * onCreate sets it to false on every creation.
	 */
	private boolean pendingRefresh;
	/**
	 * True when the playlist goes through Audio322599_PlaylistManager rather than being built once
	 * from resources. It decides whether onStop saves the playlist and whether onRestart reloads
	 * or expands it, and it is saved across recreation.
	 */
	private boolean playlistExpandable;
	protected RecyclerView recyclerView;
    /**
     * Refresh action whose action view serves as the progress spinner. It is null until
     * onCreateOptionsMenu runs, and stays null when needRefreshAction removed the item; then
     * showRefreshSpinner only records the request in startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
	protected LinearLayoutManager layoutManager;
    /**
     * -1 until onCreate reads AppInfo.getAppNameResId.
     */
    int appNameResId = -1;
	/**
	 * View references are looked up lazily by the helpers that use them; onStop nulls seekBar and
	 * trackTitleView so the next lookup after a restart finds the current views.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Records a spinner request made before refreshMenuItem existed; onCreateOptionsMenu replays
	 * it, hideRefreshSpinner clears it, and it is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; onCreate sets it for expandable playlists
	 * and onCreateOptionsMenu removes the item when it is false.
	 */
	private boolean needRefreshAction;
	/**
	 * -1 means no sound request is pending. ensureStoragePermission and
	 * requestWriteSettingsPermission store the sound type (1, 2 or 3) and row here so the request
	 * survives the system permission screens; every decline, cancel or completion puts both back
	 * to -1.
	 */
	private int pendingRingtoneType = -1;
	private int pendingItemIndex = -1;
	private PlayerType playerMode = PlayerType.STREAM;
	private Playlist playlist;
	private CacheListener pendingLoadTask;
	/**
	 * Tints for the control icons. applyThemeColors recomputes both, and the shuffle and repeat
	 * indicators use activeColor when their mode is on and inactiveColor when it is off.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	/**
	 * Created on the first showToast call and reused afterwards, so every message goes through one
	 * Toast object.
	 */
	private Toast toast = null;

	/**
	 * serviceBound turns true in onServiceConnected and serviceBindRequested as soon as
	 * bindService is called. onStart binds only when both are false and onStop unbinds when either
	 * is true, so a bind is not issued twice and one still pending is also released.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
    /**
     * Switches for the share, ringtone, notification and alarm entries; each is checked both when
     * the row menu is built and again when a choice is handled, and shareActionVisible decides
     * whether the toolbar share item stays.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;

	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private boolean cacheServiceBound;
	/**
	 * Cancelled and dropped in onStop, so a reconciliation pass does not outlive the visible
	 * activity.
	 */
	private CacheSyncTask cacheSyncTask;
	private int toolbarColor;
	/**
	 * Visibility the next blink tick applies to the elapsed-time view; every tick flips it.
	 */
	private boolean blinkVisible = false;
	/**
	 * Built while the activity is constructed on the main thread, so runnables posted from fetch
	 * callbacks run on the UI thread, where dialogs may be shown and removed.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;

	/**
	 * Sets up controls, list and restored state, then decides how the playlist is obtained: built
	 * here, loaded by the manager, or left to a manager operation already running. Theme colours
	 * and the music volume stream are applied last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio322599_activity_title);

		// The playback controls live in a ViewStub; inflating it before the lookups below is what
		// makes play, pause, prev, next, shuffle and repeat findable. A null inflated view hides
		// the stub.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// An inflated id of View.NO_ID keeps the id given in the music_controls layout
			// instead of overriding it.
			stub.setInflatedId(View.NO_ID);
			View controlsView = stub.inflate();
			if (controlsView == null) {
				stub.setVisibility(View.GONE);
			}
		}

        // Each control is looked up only if its field is still empty and gets this activity as
        // click listener; a control absent from the layout is skipped without error.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
        // so it can skip re-measuring; the adapter itself is attached later by
        // refreshPlaylistView.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 means not yet set, so appNameResId is computed only once.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }
        // True when a track-info fetch was in progress at the time the previous instance saved its
        // state.
        boolean isRestoring = false;
        // Keys read here must match those written in onSaveInstanceState; a missing key yields
        // false, null or the given default of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastStatusHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                isRestoring = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // With the manager idle the playlist is requested now; while it is loading, its broadcast
        // will deliver the playlist to PlaylistManagerReceiver later.
        pendingRefresh = false;
        if (!Audio322599_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio322599_track_types, R.array.Audio322599_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age handed to the manager is 0 while track info is showing or being
                // restored, otherwise 24 × 60 × 60 × 1000 = 86,400,000 ms. The result returns as a
                // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
                loadPlaylist(showingTrackInfo || isRestoring ? 0 : 24 * 60 * 60 * 1000L); // 24 hrs
            }
            else {
                // A non-expandable playlist is built here from the four resource arrays with the
                // stored shuffle and repeat modes and shown at once, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio322599/playlist_798648_671848_322599";
                Playlist.PlaylistExpander tracksExpander = expander.fromResources(this,
                        R.array.Audio322599_track_files,
                        R.array.Audio322599_track_titles,
                        R.array.Audio322599_track_descriptions,
                        R.array.Audio322599_track_types);
                tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.ownerClassName = getClass().getName();
                playlist = tracksExpander.build();
                refreshPlaylistView();
            }
        }
        else {
            // Only a fresh start recomputes expandability and the refresh action; a recreation
            // keeps the flags restored from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio322599_track_types, R.array.Audio322599_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already running gets its spinner back; a PLAYLIST_EXPANDED broadcast or
            // an ERROR_EXPANDING status hides it again.
            if (Audio322599_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

		// Hardware volume keys then change the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
        // -1 makes applyThemeColors take the active colour from the toolbar theme rather than from
        // a swatch.
        applyThemeColors(-1);
	}

    /**
     * Scroll offset of the track-info dialog. onSaveInstanceState stores it as "TrackInfoScrollY",
     * onPrepareDialog applies it after layout, and showTrackInfo resets it to 0 for each newly
     * fetched item.
     */
    int trackInfoScrollY;

    /**
     * Final step of a track-info fetch: clears the task and pending item, then on the UI thread
     * removes the progress dialog, fills the trackInfo fields and shows the info dialog. A null or
     * empty result gives only the item title; otherwise the song title follows after two line
     * separators. Example: item title "Radio" and song "Song" give "Radio", an empty line, then
     * "Song", with the listener and bitrate lines in trackInfoShoutcast.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO);
                    if (result == null || result == DownloadResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
				        String lineSeparator = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // A status of 0 selects the offline string and any other value the online
                        // one; current, peak and maximum listeners and the bitrate each follow on
                        // their own line.
                        trackInfoShoutcast
                            = (result.status != 0? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                            + lineSeparator
                            + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                            + lineSeparator
                            + getString(R.string.metadata_peak_listeners, result.peakListeners)
                            + lineSeparator
                            + getString(R.string.metadata_max_listeners, result.maxListeners)
                            + lineSeparator
                            + getString(R.string.metadata_bitrate, result.bitrate)
                            ;
                    }
			        // Artist, album and year are cleared for every item handled here, so
			        // onPrepareDialog hides those three sections and shows the title, the listener
			        // block and the description.
			        trackInfoArtist = "";
			        trackInfoAlbum = "";
			        trackInfoYear = "";
			        trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
				    showingTrackInfo = true;
				    showDialog(TRACK_INFO_DIALOG_ID);
                    hasNewStatusHtml(item.uri);
                }
            });
        }
    }

	/**
	 * Background pass that brings each playlist item's cache record in line with the files on disk
	 * and with the playback service, then refreshes the list on the UI thread if any record
	 * changed. The activity field must be assigned before execute, because doInBackground reads
	 * all of its inputs through it. The result is a Boolean telling whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio322599 activity;

		//
		// DOES NOT RUN ON UI THREAD
		//
		@Override
		protected Object doInBackground(Object[] params) {
			// Without a playlist or a bound cache service there is nothing to reconcile, so the
			// pass reports no change.
			boolean somethingChanged = false;
			if ((activity.playlist == null) || (activity.audioCacheService == null)) {
				if (activity.playlist != null) {
					AudioCacheService cacheService = activity.audioCacheService;
				}
				return new Boolean(somethingChanged);
			}
			// Both policy flags are read once, so every item in the pass is judged by the same
			// settings.
			boolean cacheEnabled = CachePolicy.isCacheEnabled();
			boolean autoDownload = CachePolicy.isAutoDownloadEnabled();

			if (activity.audioService != null) {
				// The service's state applies only when it holds this playlist; otherwise the
				// current item is AudioItem.empty() and the playing-state updates below are
				// skipped.
				boolean isCurrentPlaylistActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
				AudioItem currentItem = isCurrentPlaylistActive? activity.audioService.getCurrentItem() : AudioItem.empty();

                int N = activity.playlist.size();
				// Checking isCancelled per item lets the cancel(true) in onStop end the pass
				// between items instead of finishing the whole list.
				for (int pos = 0; (pos < N) && !isCancelled(); pos++) {
                    AudioItem item = activity.playlist.getItem(pos);
                    if (item == null) {
                        continue;
                    }
					String key = item.uri;
					boolean isCurrentItem = item.matches(currentItem);
					if (activity.audioCacheService.contains(key)) {
						CacheItem cacheItem = activity.audioCacheService.get(key);
						// Example: a record marked complete whose file has vanished, or any
						// complete record while caching is disabled, is reset to incomplete and
						// counted as a change.
						if (cacheItem.complete && !(cacheEnabled && activity.isCachedFilePresent(key))) {
							activity.audioCacheService.setComplete(key, false);
							somethingChanged = true;
						}
                        CacheItem.Status orgState = cacheItem.status;
						// A queued, cacheable item that is not a live stream starts downloading
						// when auto-download is on, with the same arguments the
						// download-without-playing menu action uses.
						if (autoDownload && (orgState == CacheItem.Status.QUEUED)) {
							if (item.isCacheable() && !item.type.isLiveStream()) {
                                activity.audioCacheService.download(item.uri, false, false);
                            }
						}
						else if (orgState == CacheItem.Status.PLAYING || orgState == CacheItem.Status.STREAMING) {
							// A record still marked playing or streaming that is not the service's
							// current item in this playlist is set to STOPPED, so only one row
							// shows as active.
							if (!isCurrentPlaylistActive || !isCurrentItem) {
								activity.audioCacheService.setStatus(key, CacheItem.Status.STOPPED);
								somethingChanged = true;
							}
						}
					}
					// The current item's record then mirrors the service: STREAMING or PLAYING
					// while it plays, PAUSED while paused; a stopped service leaves the record
					// unchanged.
					if (isCurrentPlaylistActive && isCurrentItem) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.audioCacheService.setStatus(key, CacheItem.Status.STREAMING);
                            }
                            else {
                                activity.audioCacheService.setStatus(key, CacheItem.Status.PLAYING);
                            }
                            somethingChanged = true;
                        }
                        else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setStatus(key, CacheItem.Status.PAUSED);
                            somethingChanged = true;
                        }
                    }
                }
				return new Boolean(somethingChanged);
			}
			else {
                // Without a playback service only the complete flags are checked, since there is
                // no playing state to mirror.
                int N = activity.playlist.size();
				for (int pos = 0; (pos < N) && !isCancelled(); pos++) {
                    AudioItem item = activity.playlist.getItem(pos);
                    if (item == null) {
                        continue;
                    }
					String key = item.uri;
					if (activity.audioCacheService.contains(key)) {
						CacheItem cacheItem = activity.audioCacheService.get(key);
						if (cacheItem.complete && !(cacheEnabled && activity.isCachedFilePresent(key))) {
							activity.audioCacheService.setComplete(key, false);
							somethingChanged = true;
						}
					}
				}
			}
			return new Boolean(somethingChanged);
		}

		//
		// RUNS ON UI THREAD
		//
		@Override
		protected void onPostExecute(Object result) {
			// Only an uncancelled pass that changed something triggers a full rebind of the list.
			boolean somethingChanged = ((Boolean)result).booleanValue();
			if (!isCancelled() && somethingChanged && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		//
		// RUNS ON UI THREAD
		//
		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Receives the bound AudioService. When the service already holds a non-empty playlist that
	 * isSameAs this one, the activity adopts the service's object so both share index and state;
	 * when the service holds none or an empty one, it is given this playlist with resume position
	 * 0 and autostart off. A different non-empty playlist in the service is left in place. The
	 * seek bar and both mode indicators are refreshed from the stored state.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updateSeekBar();
            // A service found paused restarts the blinking time display that onStop stopped.
            if (audioService.getState()
				== AudioService.State.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
                    audioService.setAutoStart(false);
				}
				// A refresh requested before the service connected starts track 0 now and is then
				// cleared so it runs once.
				if (pendingRefresh) {
					playTrackAt(0);
					pendingRefresh = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is reset here; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Keeps the bound AudioCacheService and hands it this activity's cache file name,
	 * "Audio322599_cache.dat"; on disconnect it also drops pendingLoadTask.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			String filename = "Audio322599_cache.dat";
            audioCacheService.setItem(filename);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			pendingLoadTask = null;
		}
	};

	/**
	 * Each tick shows or hides the elapsed-time view and flips blinkVisible, so successive ticks
	 * alternate. It is started whenever playback is found paused, and every path that stops it
	 * also forces the view back to VISIBLE.
	 */
	private BlinkHandler blinker = new BlinkHandler(new Runnable() {
		@Override
		public void run()
		{
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

    /**
     * Moves the seek bar and elapsed time to the service's position, then reposts itself 1000 ms
     * later while the service is playing; once playback stops the chain ends until updateSeekBar
     * posts it again. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

	/**
	 * Binds the playback service and registers the three receivers, each only when not already
	 * done, then refreshes the seek bar.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// The player type is reread on every start so a changed preference takes effect after
		// returning to the activity.
		playerMode = PodcastPreferences.getPlayerType(this);

		// BIND_AUTO_CREATE creates the service if it is not running; the START action and a
		// PLAYER_TYPE of 0 ride along in the bind intent.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent
				= new Intent(
						"com.gallavo.naruto.ringtones.offline.audio.action.START",
						null,
						this,
						AudioService.class
						);
			intent.putExtra("com.gallavo.naruto.ringtones.offline.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only while its field is null, and onStop
		// unregisters and nulls it, so registrations stay balanced across start and stop cycles.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.gallavo.naruto.ringtones.offline.broadcast.STATE_CHANGED");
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
			IntentFilter filter = new IntentFilter("com.gallavo.naruto.ringtones.offline.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.gallavo.naruto.ringtones.offline.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.gallavo.naruto.ringtones.offline.Audio322599.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.gallavo.naruto.ringtones.offline.Audio322599.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.gallavo.naruto.ringtones.offline.Audio322599.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.gallavo.naruto.ringtones.offline.Audio322599.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.gallavo.naruto.ringtones.offline.Audio322599.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		
		// Runs before the service has connected on a first start, so the seek bar stays disabled
		// until onServiceConnected calls this again.
		updateSeekBar();
	}

	/**
	 * The list's scroll position and the playlist's player state are written on every pause, so
	 * refreshPlaylistView can scroll back to the same row later.
	 */
	@Override
    protected void onPause() {
		super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * A toolbar colour of -1 leaves the controls bar untouched; any other colour becomes its
	 * background. The secondary colour goes to applyThemeColors, where -1 falls back to the
	 * toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int toolbarSecondaryColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(toolbarSecondaryColor);
	}

	@Override
    protected void onStop() {
		super.onStop();
        // An expandable playlist is saved on every stop unless the manager is already saving one.
        if (playlistExpandable && !Audio322599_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// A bind still pending is undone too.
		if (serviceBound || serviceBindRequested) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		// The blink starts again when the next start connects to a paused service.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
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
		// Dropping these references makes the next lookup after a restart find the current views
		// again.
		trackTitleView = null;
		seekBar = null;
        // Besides collapsing the spinner this clears startProgressWhenReady, so a stale request is
        // not replayed.
        hideRefreshSpinner();
    }

	/**
	 * An in-flight track-info fetch is cancelled and the pending item and service reference are
	 * dropped when the activity goes away.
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is pinned to the toolbar with its icon when shareActionVisible is set,
		// and removed otherwise.
		if (shareActionVisible) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// The refresh item stays only when needRefreshAction is set; a spinner request made before
		// the menu existed is replayed now that refreshMenuItem is known.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshSpinner();
            }
		}
		else {
            refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Returning to an expandable playlist checks the manager's saved status: EXPANDED re-runs the
	 * expansion, SAVED reloads with the 86,400,000 ms max age, and any other status leaves the
	 * playlist as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus playlistStatus = Audio322599_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
		}
	}

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes every key that onCreate reads back, so the two must be changed together.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
		// Only a non-null pending item is stored, so onCreate's isRestoring stays false when no
		// fetch was running.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    	}
    	outState.putString("LastBad7Html", lastStatusHtml);
    	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is read only while it is showing; otherwise the key is absent
		// and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
    }

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the transport and mode buttons. Play, pause and stop act only after the service has
	 * connected; prev and next move the service when it is playing this playlist and otherwise
	 * only move the local selection.
	 */
	@Override
	public void onClick(View v) {
        if (v == null) {
        	return;
        }
		int id = v.getId();
		// Play hands this playlist to the service and sends the play action with the playlist's
		// current index, or index 0 when there is no playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.resumePosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				if (playlist == null) {
					intent.putExtra("com.gallavo.naruto.ringtones.offline.extra.TRACK_INDEX", 0);
				}
				else {
					intent.putExtra("com.gallavo.naruto.ringtones.offline.extra.TRACK_INDEX", playlist.getCurrentIndex());
				}
				intent.putExtra("com.gallavo.naruto.ringtones.offline.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventPrefix();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
        }
        else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
        }
        else if (id == R.id.prev) {
            // When the service is playing this playlist it moves to the previous track itself;
            // otherwise only the local selection moves and the list redraws to show it.
            if (isCurrentPlaylistPlaying() == true) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying() == true) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
			// Any mode other than SEQUENTIAL counts as on, so a tap from such a mode turns shuffle
			// off.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
        	// Each tap advances the cycle OFF, ONE_TRACK, ALL_TRACKS, back to OFF, with a toast
        	// naming the new mode.
        	Playlist.RepeatMode repeat = getRepeatMode();
        	switch (repeat) {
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
	
	/**
	 * Second step of setting a sound. The request is stored first so the permission callback can
	 * finish it. Without WRITE_EXTERNAL_STORAGE it asks for it, after a rationale dialog when the
	 * system wants one, using ringtoneType (1, 2 or 3) as request code; with the permission it
	 * maps 1, 2 and 3 to the ringtone, notification and alarm types, sets the sound at once and
	 * clears the request.
	 */
	private void ensureStoragePermission(int ringtoneType, int itemIndex) {
		pendingRingtoneType = ringtoneType;
		pendingItemIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// The stored type doubles as the request code, so
							// onRequestPermissionsResult can tell which sound to set when the
							// answer arrives.
							ActivityCompat.requestPermissions(Audio322599.this,
									new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRingtoneType);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						// The negative button and any other choice drop the stored request.
						default:
							pendingRingtoneType = -1;
							pendingItemIndex = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingItemIndex = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			}
			else {
				ActivityCompat.requestPermissions(Audio322599.this,
						new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
						ringtoneType);
			}
		}
		else {
			switch (ringtoneType) {
			case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE:
				setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION_SOUND:
				setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM_SOUND:
				setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRingtoneType = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by its which argument; the cancel
	 * listener covers back-press and outside taps.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Row menu items built by onCreateItemContextMenu carry the playlist position as item id and
	 * the action as group id. Example: choosing notification sound on row 5 arrives as group 2, id
	 * 5, and goes to ensureStoragePermission(2, 5) when settings are writable or to
	 * requestWriteSettingsPermission otherwise. An item id of -1 or an unknown group is passed to
	 * the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		boolean handled = false;
		int index = menuItem.getItemId();
		if (index != -1) {
			handled = true;
			int id = menuItem.getGroupId();
			switch (id) {
			case 4: { // share
                if (shareMenuEnabled == false) {
                    break;
                }
				Intent shareIntent = null;
				// The shared text comes from buildTrackTitle, or the listening_to line with the
				// app name when that returns an empty string.
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null) {
                        String text = buildTrackTitle(item);
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                        }
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, text);
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
                if (shareIntent != null) {
            	    startActivity(shareIntent);
            	    handled = true;
                }
				break;
			}

			case 1: { // ringtone
                if (ringtoneMenuEnabled == false) {
                    break;
                }
				// On Android 6.0 and later the app must first be allowed to write system settings;
				// without that, the request goes through the write-settings screen before the
				// storage check.
				if (canWriteSettings()) {
					ensureStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE, index);
				}
				else {
					requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE, index);
				}
				break;
			}

			case 2: { // notification sound
                if (notificationMenuEnabled == false) {
                    break;
                }
				if (canWriteSettings()) {
					ensureStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION_SOUND, index);
				}
				else {
					requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION_SOUND, index);
				}
				break;
			}

			case 3: { // alarm sound
                if (alarmMenuEnabled == false) {
                    break;
                }
				if (canWriteSettings()) {
					ensureStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM_SOUND, index);
				}
				else {
					requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM_SOUND, index);
				}
				break;
			}

			// Groups 15 and 14 both start playback of the chosen row.
			case 15: {
				playTrackAt(index);
				getEventPrefix();
				getActivityTitleForAnalytics();
				break;
			}

			case 14: {
				playTrackAt(index);
				getEventPrefix();
				getActivityTitleForAnalytics();
				break;
			}

			case 16: { // pause
				// Pause, stop and rewind act only when the row is the service's current item
				// within this same playlist; for any other row nothing is sent.
				if (audioService != null && playlist != null) {
					boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
					boolean isCurrentItem = isCurrentPlaylist && playlist.isCurrentIndex(index);
					if (isCurrentItem) {
						audioService.resumePosition = 0;
						audioService.setAutoStart(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}

			case 17: { // stop
				if (audioService != null && playlist != null) {
					boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
					boolean isCurrentItem = isCurrentPlaylist && playlist.isCurrentIndex(index);
					if (isCurrentItem) {
						audioService.resumePosition = 0;
						audioService.setAutoStart(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}

			// Rewinding the playing row seeks the service to 0 and resets its cache progress; for
			// any other row only the saved cache progress is reset. Either change redraws the
			// list.
			case 18: { // rewind to the start
				if (audioService != null && playlist != null) {
                    boolean isChanged = false;
					boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
					boolean isCurrentItem = isCurrentPlaylist && playlist.isCurrentIndex(index);
					if (isCurrentItem) {
						audioService.resumePosition = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.uriAt(index), 0);
						}
						isChanged = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.uriAt(index), 0);
						isChanged = true;
					}
                    if (isChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
				}
				break;
			}

			case 19: { // empty cache (delete any locally cached file)
				// With the cache service bound the file is deleted directly; otherwise a DELETE
				// intent carrying the uri starts the service to do it.
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(item.uri);
						}
						else {
							Intent intent = new Intent(
									"com.gallavo.naruto.ringtones.offline.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class
									);
							intent.putExtra("com.gallavo.naruto.ringtones.offline.extra.FROM_URI", item.uri);
							startService(intent);
						}
					}
				}
				break;
			}

			case 11: { // download and then play
				// Only cacheable items that are not live streams can be downloaded; here the last
				// download argument and the AUTOPLAY extra are true, while group 12 passes false.
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(item.uri, false, true);
						}
						else {
							Intent intent = new Intent(
									"com.gallavo.naruto.ringtones.offline.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class
									);
							intent.putExtra("com.gallavo.naruto.ringtones.offline.extra.FROM_URI", item.uri);
							intent.putExtra("com.gallavo.naruto.ringtones.offline.extra.AUTOPLAY", true);
							startService(intent);
						}
						getEventPrefix();
						getActivityTitleForAnalytics();
					}
				}
				break;
			}

			case 12: { // download without playing
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(item.uri, false, false);
						}
						else {
							Intent intent = new Intent(
									"com.gallavo.naruto.ringtones.offline.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class
									);
							intent.putExtra("com.gallavo.naruto.ringtones.offline.extra.FROM_URI", item.uri);
							intent.putExtra("com.gallavo.naruto.ringtones.offline.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}

			case 13: // delete local cache file
				// Needs the bound cache service; without it the choice is ignored.
				if (playlist != null && audioCacheService != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null) {
						audioCacheService.cancelDownload(item.uri);
					}
				}
				break;

			case 6: // get track info
				// Stores the item and shows the progress dialog; onPrepareDialog for that dialog
				// starts the actual fetch.
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null) {
                        item.type.isLiveStream();
						pendingTrackItem = item;
						showDialog(GETTING_TRACK_INFO);
					}
				}
				break;
			
			default:
                handled = super.onContextItemSelected(menuItem);
				break;
			}
		}
		else {
			handled = super.onContextItemSelected(menuItem);
		}
		return handled;
	}

	/**
	 * A tap on a row plays it; negative positions are ignored.
	 */
	@Override
	public void onItemSelected(int position) {
		if (position >= 0) {
			playTrackAt(position);
			getEventPrefix();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Builds the row menu. Each entry's group id is the action and its item id the row, which
	 * onContextItemSelected decodes. The track-info entry needs a non-null item and the ringtone
	 * entry also needs telephony; an invalid position leaves the menu empty.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
			if (item != null) {
                menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && isTelephonyAvailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

	/**
	 * Runs on the first showDialog for an id, and again after removeDialog; onPrepareDialog runs
	 * before every showing.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog = null;
		switch (dialogId) {
		case TRACK_INFO_DIALOG_ID:
	        	// The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
	        	// reach its children.
	        	trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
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
		case GETTING_TRACK_INFO: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog cancels the fetch and removes the dialog, so the next
			// request builds a fresh one.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(GETTING_TRACK_INFO);
					}
				}
			});
			break;
        }
		default:
			dialog = super.onCreateDialog(dialogId);
			break;
		}
		return dialog;
	}

	/**
	 * For the info dialog, fills each section from the trackInfo fields, hiding heading, divider
	 * and text together when the text is null or empty. For the progress dialog, starts the fetch
	 * for pendingTrackItem: a live stream with a new reference downloads its status, one without
	 * shows the item at once, an asset is read through its file descriptor, and any other item
	 * goes through the cache task.
	 */
	@Override
	protected void onPrepareDialog(final int dialogId, final Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		if (dialogId == TRACK_INFO_DIALOG_ID) {
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView textView;
				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// An empty or null title shows the track_has_no_title string instead.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					}
					else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				View v1, v2;
				TextView tv;
				v1 = trackInfoView.findViewById(R.id.artist_heading);
				v2 = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (v1 != null) {
						v1.setVisibility(View.VISIBLE);
					}
					if (v2 != null) {
						v2.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (v1 != null) {
						v1.setVisibility(View.GONE);
					}
					if (v2 != null) {
						v2.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				v1 = trackInfoView.findViewById(R.id.album_heading);
				v2 = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (v1 != null) {
						v1.setVisibility(View.VISIBLE);
					}
					if (v2 != null) {
						v2.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (v1 != null) {
						v1.setVisibility(View.GONE);
					}
					if (v2 != null) {
						v2.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				v1 = trackInfoView.findViewById(R.id.year_heading);
				v2 = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (v1 != null) {
						v1.setVisibility(View.VISIBLE);
					}
					if (v2 != null) {
						v2.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (v1 != null) {
						v1.setVisibility(View.GONE);
					}
					if (v2 != null) {
						v2.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				v1 = trackInfoView.findViewById(R.id.shoutcast_heading);
				v2 = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (v1 != null) {
						v1.setVisibility(View.VISIBLE);
					}
					if (v2 != null) {
						v2.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (v1 != null) {
						v1.setVisibility(View.GONE);
			}
					if (v2 != null) {
						v2.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				v1 = trackInfoView.findViewById(R.id.description_heading);
				v2 = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (v1 != null) {
						v1.setVisibility(View.VISIBLE);
					}
					if (v2 != null) {
						v2.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						// The saved offset is applied in a posted runnable, so it runs after the
						// new text has been laid out.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (v1 != null) {
						v1.setVisibility(View.GONE);
			}
					if (v2 != null) {
						v2.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (dialogId == GETTING_TRACK_INFO) {
			// With no pending item, an error toast is posted instead of a fetch.
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (hasNewStatusHtml(item.uri)) {
						pendingTrackItem = item;
						Downloader downloader = new Downloader(new TrackLoadListener(this, item));
						trackInfoTask = downloader;
						downloader.execute(new String[]{item.uri});
					}
					else {
                        showTrackInfo(item, DownloadResult.empty());
					}
				}
				else {
					pendingTrackItem = item;
                    TrackInfoListener callback = new PlaylistInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        trackInfoTask = assetTask;
						try {
							// Example: folder "tracks" and uri "a.mp3" give "tracks/a.mp3".
							// A null or empty folder leaves the uri as it is.
							String path = item.uri;
							String folder = playlist.folder;
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + path;
							}
							// openFd throws IOException when the path cannot be opened; the task
							// and pending item are then dropped and a DialogUpdateTask is posted.
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						}
						catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new DialogUpdateTask(this, item));
                            }
                        }
                    }
                    else {
                        CacheTrackInfoTask cacheTask = new CacheTrackInfoTask(callback);
                        trackInfoTask = cacheTask;
                        cacheTask.execute(new String[]{item.uri});
                    }
                }
			}
			else {
				if (handler != null) {
					handler.post(new ErrorToastTask(this));
				}
			}
		}
	}

	/**
	 * Checks the submenu entries that match the stored modes each time the menu is prepared; an
	 * unexpected repeat mode checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
		if (shuffleMode != null) {
			SubMenu shuffleModeSubMenu = shuffleMode.getSubMenu();
			if (shuffleModeSubMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				MenuItem item = shuffleModeSubMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        		if (item != null) {
	        		item.setChecked(true);
        		}
			}
		}
		MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
		if (repeatMode != null) {
			SubMenu repeatModeSubMenu = repeatMode.getSubMenu();
			if (repeatModeSubMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode) {
				default:
				case OFF:
					id = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				}
				MenuItem item = repeatModeSubMenu.findItem(id);
        		if (item != null) {
	        		item.setChecked(true);
        		}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		// While a track is loaded the text is the now-playing title wrapped in listening_to,
		// unless it equals no_track, plus the uri for remote items. Otherwise the playlist's
		// current item is used, and empty text falls back to the app name. Example: title "Song"
		// on a remote uri gives the listening_to line for "Song", a space, then the uri.
		case R.id.share: {
			String text = "";
			if (audioService != null && audioService.isTrackLoaded()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += currentItem.uri;
				}
			}
			else if (playlist != null && (playlist.getCurrentIndex() != -1)) {
				text = buildTrackTitle(playlist.getCurrentItem());
			}
			if (text.length() == 0) {
				text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(shareIntent);

			handled = true;
			break;
		}
		
		case R.id.goto_current_track: {
			handled = true;
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		}

		case R.id.refresh:
			// Saves scroll and state, then asks the manager to expand the playlist again; the
			// spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
			handled = true;
			savePlaybackState();
			expandPlaylist();
			getEventPrefix();
			getActivityTitleForAnalytics();
			break;

		case R.id.shuffle_mode_off:
			// The shuffle entries leave handled false, so the superclass also sees them after the
			// mode is set.
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.repeat_mode_off:
			// The repeat entries count as handled only when a playlist exists; the mode is not
			// changed without one.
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
            handled = true;
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
            break;

		default:
			handled = false;
			break;
		}
		// Unhandled items and the shuffle entries fall through to the superclass.
		return handled || super.onOptionsItemSelected(item);
	}


	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Before Android 6.0 no separate permission is needed, so the result is true there.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}
	
	/**
	 * Stores the request, then on OK opens the system write-settings screen for this package with
	 * REQUEST_WRITE_SETTINGS_PERMISSION (50); onActivityResult picks the chain up again when the
	 * user returns.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int itemIndex) {
		pendingRingtoneType = ringtoneType;
		pendingItemIndex = itemIndex;
    	DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE: {
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.gallavo.naruto.ringtones.offline"));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
					break;
				}

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRingtoneType = -1;
					pendingItemIndex = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRingtoneType = -1;
				pendingItemIndex = -1;
			}
		};
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	/**
	 * Back from the write-settings screen: the result code is not used, because canWriteSettings
	 * is checked directly. If access is now granted and a request is stored, the chain continues
	 * to the storage permission; otherwise the request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_WRITE_SETTINGS_PERMISSION: {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
					ensureStoragePermission(pendingRingtoneType, pendingItemIndex);
				}
			}
			else {
				pendingRingtoneType = -1;
				pendingItemIndex = -1;
			}
			break;
		}
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Request codes 1, 2 and 3 map to the ringtone, notification and alarm types, and the sound is
	 * set only when the first result is granted; an empty result array counts as denied. The
	 * stored request is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE: {
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}

		case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION_SOUND: {
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}

		case REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM_SOUND: {
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}

		default: {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		}
		pendingRingtoneType = -1;
		pendingItemIndex = -1;
		return;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio322599_activity_title);
	}

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
 		return false;
	}

	@Override
	protected void onUserLeaveHint() {
    }

    /**
     * getParentClassNamesArray returns the names in the activity_000_classes array.
     */
    @Override
	protected boolean isParentReachable() {
		return sActivityHelper.isReachable(this, "material");
	}

    @Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
    protected boolean isDetailActivity() {
        return false;
    }

	/**
	 * True only for a non-null reference that differs from lastStatusHtml; a null reference gives
	 * false. Example: with lastStatusHtml null, any uri gives true and the stream's status is
	 * downloaded.
	 */
	private boolean hasNewStatusHtml(String reference) {
        boolean result = false;
        if (reference != null) {
            result = !reference.equals(lastStatusHtml);
        }
        return result;
	}

    /**
     * False unless the cache service is bound and the uri is non-empty; then tests whether the
     * path the cache service gives for that uri exists on disk.
     */
    private boolean isCachedFilePresent(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

	/**
	 * Updates the controls from the playback service's broadcasts, but only while the service
	 * holds this playlist; broadcasts about another playlist are ignored. Every STATE_CHANGED also
	 * rebinds the whole list so the rows redraw.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
            if (isCurrentPlaylistPlaying() == false) {
                return;
            }
			if ("com.gallavo.naruto.ringtones.offline.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.gallavo.naruto.ringtones.offline.extra.STATE");
				intent.getIntExtra("com.gallavo.naruto.ringtones.offline.extra.PLAYER_TYPE", 0);
				// The state is parsed with valueOf, so the STATE extra must name an
				// AudioService.State constant; a missing or unknown name throws.
				switch (AudioService.State.valueOf(state)) {
				// Preparing resets the progress display to 0:00 and shows the pause button,
				// stopping any blink left from a pause.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					if (blinker != null && currentTimeView != null) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Playing:
					updateSeekBar();
					updatePlayPauseButtons(true);
					if (blinker != null && currentTimeView != null) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;

				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null) {
						blinker.start();
					}
					break;

				case Stopped:
					// The seek bar may have been nulled by onStop, so it is looked up again before
					// being reset.
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					if (blinker != null && currentTimeView != null) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					// A stop clears the title unless it already shows the no_track string.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				default:
					break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
            else if ("com.gallavo.naruto.ringtones.offline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.gallavo.naruto.ringtones.offline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.gallavo.naruto.ringtones.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track; after a stop any other text is blanked, so a stale
                // title does not come back.
                String text = intent.getStringExtra("com.gallavo.naruto.ringtones.offline.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.State.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            }
			else if ("com.gallavo.naruto.ringtones.offline.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.gallavo.naruto.ringtones.offline.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.gallavo.naruto.ringtones.offline.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Receives the manager's results. LOADED and EXPANDED both adopt the manager's current
	 * playlist, reapply the stored modes and pass it to the service; LOADED also saves it and
	 * restarts the blinker when paused, while EXPANDED hides the spinner. NOT_LOADED falls back to
	 * expanding, and an ERROR with status ERROR_EXPANDING hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
            Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;
			if ("com.gallavo.naruto.ringtones.offline.Audio322599.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced, while it can still be compared with
				// the old one; a service with no playlist counts as playing it.
				boolean isPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio322599_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					updateSeekBar();
                    if (audioService != null && isCurrentPlaylistPlaying() == true) {
                        if (audioService.getState()
                            == AudioService.State.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.gallavo.naruto.ringtones.offline.Audio322599.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
            }
            else if ("com.gallavo.naruto.ringtones.offline.Audio322599.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio322599_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				hideRefreshSpinner();
            }
			else if ("com.gallavo.naruto.ringtones.offline.Audio322599.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.gallavo.naruto.ringtones.offline.Audio322599.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws when the STATUS extra does not name a PlaylistStatus
					// constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshSpinner();
						break;
                        
                    default:
                        break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.gallavo.naruto.ringtones.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.gallavo.naruto.ringtones.offline.SetRingtoneService.ERROR".equals(action)) {
			}
			return;
		}
	}

	// Hands the newly loaded playlist to the service, keeping the current track position where possible.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Does nothing without a service or a new playlist. When the service's playlist comes from
		// another source than the activity's and is not isSameAs the new one, the method returns
		// before any hand-off.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkConsistency();
				if (!servicePlaylist.sameSource(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's current index is kept when it still points at the service's
					// current item; otherwise the item is searched in the new playlist, first as
					// an item and then by uri. Example: the playing track sits at index 5 of the
					// new list, so index 5 becomes current there.
					int offset = servicePlaylist.getCurrentIndex();
					if (offset == -1 || !AudioItem.areSame(servicePlaylist.getItem(offset), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							offset = newPlaylist.indexOf(currentItem);
							if (offset == -1) {
								offset = newPlaylist.indexOf(currentItem.uri);
							}
						}
						else {
							offset = -1;
						}
					}
					if (newPlaylist.isValidIndex(offset)) {
						newPlaylist.setCurrentIndex(offset);
					}
				}
				// The service's player state is copied onto the new playlist before the hand-off,
				// so savePlaybackState records it.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	/**
	 * Looks the view up on first use and does nothing when the layout has no such view.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * statusText is updated even when the view is missing, so the text is still saved and
	 * restored.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * With -1 the active colour comes from the toolbar theme's text colours, and stays unchanged
	 * when the theme attribute is missing; any other value is used as it is. The inactive colour
	 * is derived from the theme and the active colour, or equals the active colour without a
	 * theme. Transport buttons and time texts take the active colour, the shuffle and repeat
	 * indicators the inactive one.
	 */
	private void applyThemeColors(int color) {
        int themeResId;
        if (color == -1) {
            themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
		        activeColor = ThemeUtils.getDefaultColor(ThemeUtils.getTextColors(this, themeResId));
            }
        }
        else {
		    activeColor = color;
        }
        inactiveColor = activeColor;
        themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
		    inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getTextColors(this, themeResId), activeColor);
        }

		ImageView iv;
		
		iv = (ImageView)findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView)findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}
		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}
		iv = (ImageView)findViewById(R.id.prev);
		if (iv != null) {
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.next);
		if (iv != null) {
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.indicator_repeat);
		if (iv != null) {
			iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView)findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's, stores it under
	 * "PLAYLIST_MODE", redraws the indicator and toasts okayMessage when it is non-empty.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String okayMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's playlist is reshuffled only when its order differs from the local
				// one; when both are one shared object, the shuffle above has already reordered
				// it.
				if (playlist != null && servicePlaylist.hasSameOrder(playlist)) {
				}
				else {
					servicePlaylist.shuffle();
				}
			}
		}
        updateShuffleIndicator(mode);
		// commit writes synchronously, so a getShuffleMode call straight after reads the new
		// value.
		SharedPreferences prefs = getSharedPreferences("com.gallavo.naruto.ringtones.offline.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", mode.name());
				prefsEditor.commit();
			}
		}
		if (okayMessage != null && okayMessage.length() > 0) {
			showToast(okayMessage);
		}
	}

	/**
	 * The repeat mode goes to the service through its setter and to the playlist directly, then is
	 * stored under "REPEAT_MODE" so getRepeatMode returns it on later starts.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String okayMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
        updateRepeatIndicator(mode);
		SharedPreferences prefs = getSharedPreferences("com.gallavo.naruto.ringtones.offline.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", mode.name());
				prefsEditor.commit();
			}
		}
		if (okayMessage != null && okayMessage.length() > 0) {
			showToast(okayMessage);
		}
	}

	/**
	 * Last step of setting a sound: checks that external storage is mounted, the playlist and row
	 * exist, the item is not a live stream and, for the ringtone type, that telephony is present.
	 * It then starts SetRingtoneService with the item, the playlist folder and the type; each
	 * failed check shows its own toast.
	 */
	private void setRingtoneFromItem(int itemIndex, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
	        	if (playlist.isValidIndex(itemIndex)) {
		        	item = playlist.getItem(itemIndex);
				}
				if (item != null) {
		        	if (!item.type.isLiveStream()) {
				        if (isTelephonyAvailable() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.gallavo.naruto.ringtones.offline.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.gallavo.naruto.ringtones.offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.gallavo.naruto.ringtones.offline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
						else {
                			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else {
            			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
				}
	        	else {
	            	Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	        	}
			}
			else {
            	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
        	Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	
    /**
     * Ids for the managed dialogs; GETTING_TRACK_INFO is 3.
     */
    static final int TRACK_INFO_DIALOG_ID = 2;
    static final int GETTING_TRACK_INFO = (TRACK_INFO_DIALOG_ID + 1);

	/**
	 * The values 1 to 3 serve both as the stored pending sound type and as the storage-permission
	 * request code.
	 */
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE = 1;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM_SOUND = 3;
	/**
	 * Request code that onActivityResult uses to recognise the return from the write-settings
	 * screen.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventPrefix() {
        String name = "Audio";
        return name.toLowerCase() + "_event";
    }

	/**
	 * Any value other than the three RingtoneManager types throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String name;
		switch (ringtoneType) {
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			
		case RingtoneManager.TYPE_RINGTONE:
        	name = getString(R.string.ringtone);
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
        	name = getString(R.string.notification_sound);
			break;

		case RingtoneManager.TYPE_ALARM:
        	name = getString(R.string.alarm_sound);
			break;
		}
		return name;
	}

    /**
     * Example: title "Intro", artist "A" and album "B" give "Intro (A, B)", followed by the uri
     * when it is shareable, all wrapped in listening_to. With no title, the uri alone is used,
     * without the suffix; with neither, the result is "".
     */
    private String buildTrackTitle(AudioItem item) {
        // Starts empty, so a null item yields "".
        String title = "";
        if (item != null) {
            title = item.title;
            if (title == null || title.length() == 0) {
                title = item.uri;
                if (title == null || title.length() == 0) {
                    title = "";
                }
                else {
                    title = item.uri;
                }
            }
            else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                // Example without album: artist "A" and year "1999" give " (A, 1999)"; with only a
                // year the suffix is " (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", ";
                            title += album;
                        }
                        if (hasYear) {
                            title += ", ";
                            title += year;
                        }
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", ";
                            title += year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // A remote item's uri follows the title after a space, so a shared message carries
                // the stream address.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            }
        }
        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise records the request
     * in startProgressWhenReady for onCreateOptionsMenu to replay.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the pending request even when there is no menu item to collapse.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

	/**
	 * A missing TelephonyManager counts as available; only a reported PHONE_TYPE_NONE gives false.
	 */
	private boolean isTelephonyAvailable() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		boolean hasTelephony;
		if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			hasTelephony = true;
		}
		else {
			hasTelephony = false;
		}
		return hasTelephony;
	}

    /**
     * The playlist goes to the manager through its static current playlist, set before the SAVE
     * intent starts the service, which writes "Audio322599_playlist.json".
     */
    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent(
                "com.gallavo.naruto.ringtones.offline.Audio322599.PlaylistManager.action.SAVE",
                null,
                this,
                Audio322599_PlaylistManager.class
        );
        savePlaylistIntent.putExtra(
                "com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.FILENAME",
                "Audio322599_playlist.json"
        );
        Audio322599_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * Asks the manager to load "Audio322599_playlist.json", passing maxAge in milliseconds; the
     * outcome returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadPlaylistIntent = new Intent(
               "com.gallavo.naruto.ringtones.offline.Audio322599.PlaylistManager.action.LOAD",
               null,
               this,
               Audio322599_PlaylistManager.class
        );
        loadPlaylistIntent.putExtra(
                "com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.FILENAME",
                "Audio322599_playlist.json"
        );
        loadPlaylistIntent.putExtra(
                "com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge
        );
        startService(loadPlaylistIntent);
    }

    /**
     * Exactly one of the two buttons is visible: pause only when isActive is true and the service
     * holds this playlist, play in every other case.
     */
    private void updatePlayPauseButtons(boolean isActive) {
		boolean isPlayingThis = isActive && isCurrentPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingThis) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingThis) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
    }

    /**
     * Seeds the manager with a playlist built from the expander settings alone, carrying the id
     * and stored modes, then starts EXPAND with the four resource array ids, the file name and
     * SAVE_AFTER_EXPANDING. The spinner shows until PLAYLIST_EXPANDED or an expand error arrives.
     */
    private void expandPlaylist() {
        Intent expandPlaylistIntent = new Intent(
                "com.gallavo.naruto.ringtones.offline.Audio322599.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio322599_PlaylistManager.class
        );
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio322599/playlist_798648_671848_322599";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio322599_PlaylistManager.setCurrentPlaylist(expander.build());
        expandPlaylistIntent.putExtra(
                "com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio322599_track_files
        );
        expandPlaylistIntent.putExtra(
                "com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio322599_track_titles
        );
        expandPlaylistIntent.putExtra(
                "com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio322599_track_descriptions
        );
        expandPlaylistIntent.putExtra(
                "com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio322599_track_types
        );
        expandPlaylistIntent.putExtra(
                "com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.FILENAME",
                "Audio322599_playlist.json"
        );
        expandPlaylistIntent.putExtra("com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandPlaylistIntent);
        showRefreshSpinner();
    }

    /**
     * SHUFFLE keeps the current drawable and only switches to the active tint; SEQUENTIAL and
     * unknown modes reset the icon and use the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (mode) {
            case SEQUENTIAL:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
        }
    }

    /**
     * Looks the seek bar up on every call. It is enabled only while the service holds this
     * playlist; then its maximum, position and both time texts come from the service, the progress
     * chain restarts when playing, and user drags seek the service. Otherwise it is disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && this.isCurrentPlaylistPlaying() == true) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is set from the service only when no title view has been looked up
                    // since the last reset.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // A duration of -1 shows "0:00" as total time.
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                 }
                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Only user drags seek; setProgress calls from the updater report
                            // fromUser false and are ignored.
                            if (fromUser) {
                                if (audioService != null) {
                                    if (isCurrentPlaylistPlaying() == true) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(TimeFormatter.format(progress));
                                }
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    }
                );
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

	/**
	 * ONE_TRACK uses the repeat-one icon; ONE_TRACK and ALL_TRACKS are tinted active, OFF and
	 * unknown modes inactive.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
            default:
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
				imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			}
        }
	}

    private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.gallavo.naruto.ringtones.offline.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
			// The stored name defaults to SEQUENTIAL when absent; a stored name that is not a
			// ShuffleMode constant makes valueOf throw.
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
		if (mode == null) {
	        if (playlist != null) {
				mode = playlist.shuffleMode;
	        }
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
        return mode;
    }

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
      SharedPreferences prefs = getSharedPreferences("com.gallavo.naruto.ringtones.offline.AudioActivity", MODE_PRIVATE);
      if (prefs != null) {
			// The stored name defaults to OFF when absent; a stored name that is not a RepeatMode
			// constant makes valueOf throw.
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
        	if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
        }
        return mode;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
	 * player state and current index, in this activity's private preferences.
	 */
	private void savePlaybackState() {
       if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service is known and holds a playlist isSameAs this one; it does not check
     * whether audio is actually playing.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Creates the adapter on the first call and otherwise swaps its playlist, then scrolls to the
     * row saved by savePlaybackState. A pending refresh starts track 0 when the service is
     * stopped, or paused on a different playlist, and is cleared either way.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio322599);
                recyclerView.setAdapter(adapter);
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int lastIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(lastIndex);
                }
            }
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean isRefresh = playlist.isSameAs(audioService.getPlaylist());
                boolean isStopped = audioService.isStopped();
                if (isStopped || (audioService.isPaused() && !isRefresh)) {
                    playTrackAt(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * Sets the current index, then, if the adapter has an item at that row and the service is
     * known, hands over the playlist and sends the play intent with that index. trackTitleView is
     * nulled so the next title update looks it up again.
     */
    private void playTrackAt(int trackPosition) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackPosition);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(trackPosition);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, Audio322599.this, audioService.getClass());
                intent.putExtra("com.gallavo.naruto.ringtones.offline.extra.TRACK_INDEX", trackPosition);
                startService(intent);
                trackTitleView = null;
                // Without a live connection the play intent is also used to bind again; with one,
                // the seek bar is refreshed directly.
                if (!serviceBound) {
                    serviceBindRequested = true;
			        bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateSeekBar();
                }
            }
        }
    }

}
