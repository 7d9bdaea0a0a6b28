/*
 * Runs an audio-list screen that shows a playlist of tracks in a RecyclerView, drives playback
 * through a bound AudioService and lets a track be set as ringtone, notification or alarm sound,
 * shared, inspected or cached. onCreate either builds the playlist straight from resource arrays
 * or asks Audio322598_PlaylistManager to load or expand it, and PlaylistManagerReceiver installs
 * the result. onStart binds the service and registers the broadcast receivers, and onStop saves,
 * unbinds and unregisters them. The playlist, the service reference and the
 * pendingType/pendingTrack pair are shared by the click, menu, dialog and permission callbacks.
 * The shuffle and repeat modes live in shared preferences and are copied onto both playlists.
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
 * The activity is its own click listener for the control buttons and its own select and long-click
 * listener for the playlist rows; updateAdapter passes it to the PlaylistAdapter.
 */
public class Audio322598 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.OnItemSelectedListener, PlaylistAdapter.OnItemLongClickListener {

	/**
	 * Set in audioConnection.onServiceConnected and cleared in onDestroy, so it is null before the
	 * first bind completes; the code null-checks it before use.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Assigned only in cacheConnection's onServiceConnected; several context-menu actions fall
	 * back to sending an intent to AudioCacheService while it is null.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	/**
	 * -1 until onCreate reads the app name resource.
	 */
	int appNameResId = -1;
    private static boolean firstLaunch = true;

	/**
	 * The activity's own playlist. Controls act on the service only when isPlayingOurPlaylist
	 * finds this playlist isSameAs the service's one.
	 */
	private Playlist playlist;
	/**
	 * Last text passed to showStatus. It is saved with the instance state and compared with the
	 * no_track string to decide whether a stopped player clears the title.
	 */
	private String statusText;
	/**
	 * Tone kind (1 ringtone, 2 notification, 3 alarm) and track index kept across permission
	 * dialogs; -1 in either means nothing is pending, and each flow resets both when it ends.
	 */
	private int pendingType = -1;
	private int pendingTrack = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private MenuItem refreshMenuItem;
	/**
	 * Whether the options menu keeps its refresh item; set when the playlist is expandable and
	 * saved across recreation.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	private boolean refreshPending;
	private CacheListener cacheListener;
	private boolean retainingConfig;
	/**
	 * Records that a refresh animation was asked for before the menu item existed, so
	 * onCreateOptionsMenu starts it once the item is found.
	 */
	private boolean progressWhenReady;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Start values only; applyColors replaces both from the toolbar theme or the swatch text
	 * colour.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * serviceBound is set once the connection callback fires, serviceBinding as soon as
	 * bindService is called; onStart binds only when both are false, which keeps a second bind
	 * from starting while one is in flight.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean allowRingtone = true;
	private boolean allowNotification = true;
	private boolean allowAlarm = true;
	private boolean allowShare = true;
	private boolean showShareAction = true;
	private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private View trackInfoView;
	/**
	 * True while the track-info dialog is open; both dialog buttons and cancel clear it, and
	 * onSaveInstanceState stores it so onCreate can restore the dialog.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	TrackInfoLoader trackInfoLoader;
	/**
	 * A stream URL that isNewHtml treats as already tried; saved and restored with the instance
	 * state so a recreated activity skips a fetch for it.
	 */
	volatile String lastBadHtml;

    /**
     * Holds the visibility the next blink tick applies, so successive ticks alternate shown and
     * hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created with no looper argument, so it posts to the thread that builds the activity; the
     * track-info runnables go through it.
     */
    private final Handler handler = new Handler();
    private int toolbarColor;
    private int displayRotation = -1;

	// Toggles the visibility of the current time while playback is paused.
	private BlinkHandler blinkHelper = new BlinkHandler(new Runnable() {
		@Override
		public final void run() {
			// A null time view makes the tick a no-op without flipping blinkVisible.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio322598_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Yields "audio_event"; the callers discard the result.
	 */
	private static String eventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared ParentChecker whether a parent activity can be reached under the
		// "material" key.
		return activityHelper.isReachable(this, "material");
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

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Registered in onStart for the service's state, position, text, track and error broadcasts,
	 * and unregistered in onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Any broadcast is ignored unless the service holds this activity's playlist, so
			// another screen's playback never moves these controls.
			if (!isPlayingOurPlaylist()) {
				return;
			}
			if ("com.gallavo.naruto.ringtones.offline.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.gallavo.naruto.ringtones.offline.extra.STATE");
                intent.getIntExtra("com.gallavo.naruto.ringtones.offline.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the state extra is missing or names no state.
                switch (AudioService.State.valueOf(stateName)) {
				// Preparing shows the service's now-playing text, shows the pause button, stops
				// the blink with the time visible and rewinds the bar and time to zero.
				case Preparing:
					if (audioService != null) {
						showStatus(audioService.getNowPlayingText());
					}
					updatePlayButtons(true);
					if (blinkHelper != null && currentTimeView != null) {
						blinkHelper.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
					if (seekBar != null) {
						seekBar.setProgress(0);
                    }
					setCurrentTime("0:00");
					break;
				case Stopped:
					// The seek bar field is cleared in onStop, so it is looked up again here
					// before being reset.
					if (seekBar == null) {
						seekBar = ((SeekBar) findViewById(R.id.seekbar));
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayButtons(false);
					if (blinkHelper != null && currentTimeView != null) {
						blinkHelper.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
					}
					// A stopped player blanks the title unless it already shows the no_track text.
					if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
						showStatus("");
                    }
					break;
				case Playing:
					updateControls();
					updatePlayButtons(true);
					if (blinkHelper != null && currentTimeView != null) {
						blinkHelper.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
					break;
				// Paused keeps the last position shown and makes the current time blink until
				// another state stops it.
				case Paused:
					updatePlayButtons(false);
					if (blinkHelper != null) {
						blinkHelper.start();
                    }
					break;
				default:
					break;
				}
				// Rows are redrawn after each state change so the list can mark the playing track.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
                }
			} else if ("com.gallavo.naruto.ringtones.offline.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position is in the same units as the seek bar maximum, which
					// updateControls sets from the service's duration.
					int seekPosition = intent.getIntExtra("com.gallavo.naruto.ringtones.offline.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			} else if ("com.gallavo.naruto.ringtones.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.gallavo.naruto.ringtones.offline.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track. When the service is stopped and the title shows
				// something other than no_track, the new text is blanked instead, matching the
				// Stopped case above.
				if ((text == null) || (text.length() == 0)) {
					text = getString(R.string.no_track);
				} else {
					if ((audioService != null) && (audioService.getState() == AudioService.State.Stopped)) {
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
							text = "";
						}
					}
				}
				showStatus(text);
			} else if (!"com.gallavo.naruto.ringtones.offline.broadcast.TRACK_CHANGED".equals(action)
					&& "com.gallavo.naruto.ringtones.offline.broadcast.ERROR".equals(action)) {
				// Only an ERROR broadcast reaches this branch; a message extra, when present,
				// replaces the title text.
				String message = intent.getStringExtra("com.gallavo.naruto.ringtones.offline.extra.ERROR_MESSAGE");
				if (message != null) {
					showStatus(message);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.gallavo.naruto.ringtones.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.gallavo.naruto.ringtones.offline.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Handles the replies of Audio322598_PlaylistManager to the load, expand and save requests
	 * started by loadPlaylist, expandPlaylist and savePlaylist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.gallavo.naruto.ringtones.offline.Audio322598.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The service counts as playing this list unless it is absent or holds a different
				// playlist; a service with no playlist at all still counts, so it is given the new
				// one below.
				boolean playing = true;
				if (audioService == null
						|| (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
					playing = false;
				}
				// The stored modes are read before the swap and written onto the loaded playlist,
				// so preference values win over whatever the saved file held.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager hands the playlist over through its static current playlist, not
				// through the intent; a null result leaves the old playlist in place.
				Playlist updatedPlaylist = Audio322598_PlaylistManager.getCurrentPlaylist();
				if (updatedPlaylist != null) {
					playlist = updatedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Writes the playlist back through the manager with the preference modes
					// applied.
					savePlaylist();
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					updateControls();
					// If the service is paused on this playlist the blink starts again, since
					// updateControls does not start it.
					if (audioService != null && isPlayingOurPlaylist()
							&& audioService.getState() == AudioService.State.Paused) {
						if (blinkHelper != null) {
							blinkHelper.start();
                        }
					}
				}
			} else if ("com.gallavo.naruto.ringtones.offline.Audio322598.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist, so the playlist is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.gallavo.naruto.ringtones.offline.Audio322598.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same install steps as PLAYLIST_LOADED without the save here, since the expand
				// request already asked for a save after expanding.
				boolean playing = true;
				if (audioService == null
						|| (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
					playing = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist updatedPlaylist = Audio322598_PlaylistManager.getCurrentPlaylist();
				if (updatedPlaylist != null) {
					playlist = updatedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				// The refresh animation stops whether or not the manager returned a playlist.
				stopRefreshAnimation();
			} else if (!"com.gallavo.naruto.ringtones.offline.Audio322598.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.gallavo.naruto.ringtones.offline.Audio322598.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only the ERROR broadcast reaches this branch; an ERROR_EXPANDING status stops
				// the refresh animation and other statuses are ignored.
				String statusName = intent.getStringExtra("com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch(status) {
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

	// Hands the given playlist to the audio service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			// With no playlist in the service, the new one is handed over as it is.
			if (oldPlaylist != null) {
				Playlist.checkConsistency();
				// This compares with the playlist field, not newPlaylist. A different source that
				// is also not the same as the new playlist returns with the service untouched; the
				// same source skips the index carry-over and only copies the player state.
				if (!oldPlaylist.sameSource(playlist)) {
					if (!oldPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The old index is kept while it still points at the service's current item;
					// otherwise the item is looked up in the new playlist by object, then by uri.
					// Example: old index 3, service playing a track now sixth in the new list,
					// gives index 5.
					int trackIndex = oldPlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							trackIndex = newPlaylist.indexOf(currentTrack);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOf(currentTrack.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					// An index of -1 or one out of range leaves the new playlist's own current
					// index.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The service's state is copied so the rows can show the playing, paused or
				// stopped marker.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}
	
	/**
	 * Reconciles the cache entries of each playlist track with the files on disk and the service's
	 * player state, off the main thread. The activity field must be assigned before execute, since
	 * doInBackground dereferences it. The Boolean result says whether the list needs redrawing.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio322598 activity;

		@Override
		protected final Object doInBackground(Object[] args) {
			boolean showProgress;
			if (activity.playlist != null && activity.audioCacheService != null) {
				// With caching off, the file check is skipped and each complete entry is marked
				// incomplete.
				boolean keepFiles = CachePolicy.isCacheEnabled();
				boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean playingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When another playlist is playing, an empty item stands in so no row here
					// counts as current.
					AudioItem currentTrack = (playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int maxItems = activity.playlist.size();
					showProgress = false;
					for (int index = 0; index < maxItems; index++) {
						if (isCancelled()) {
							break;
                        }
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String key = item.uri;
							boolean current = item.matches(currentTrack);
							if (activity.audioCacheService.contains(key)) {
								CacheItem cacheItem = activity.audioCacheService.get(key);
								// A complete entry whose file is missing is marked incomplete and
								// forces a redraw.
								if (cacheItem.complete) {
									boolean fileExists = (keepFiles
                                            && fileExists(activity, key));
									if (!fileExists) {
										activity.audioCacheService.setComplete(key, false);
										showProgress = true;
									}
								}
								CacheItem.Status state = cacheItem.status;
								// Queued entries start downloading only when auto-download is on
								// and the track is cacheable and not a live stream.
								if (autoDownload && state == CacheItem.Status.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                }
								else if (state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING) {
									if (!playingPlaylist || !current) {
                                        activity.audioCacheService.setStatus(key, CacheItem.Status.STOPPED);
										showProgress = true;
									}
								}
							}
							// The current row takes STREAMING, PLAYING or PAUSED from the service;
							// a stopped service leaves its status as it is.
							if (playingPlaylist && current) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(key, CacheItem.Status.STREAMING);
										showProgress = true;
									} else {
										activity.audioCacheService.setStatus(key, CacheItem.Status.PLAYING);
										showProgress = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(key, CacheItem.Status.PAUSED);
									showProgress = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the file check runs, since there is no
					// current track to mark.
					int maxItems = activity.playlist.size();
					showProgress = false;
					for (int index = 0; index < maxItems; index++) {
						if (isCancelled()) {
							break;
                        }
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String key = item.uri;
							if (activity.audioCacheService.contains(key)
									&& activity.audioCacheService.get(key).complete
									&& !(keepFiles && fileExists(activity, key))) {
								activity.audioCacheService.setComplete(key, false);
								showProgress = true;
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService svc = activity.audioCacheService;
				}
				showProgress = false;
            }
			return new Boolean(showProgress);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean showProgress = (Boolean) result;
			// The list is redrawn only when the task was not cancelled and at least one entry
			// changed.
			if (!isCancelled() && showProgress && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
                }
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Asks the manager service to load the saved JSON playlist; maxAgeMillisecs limits how old the
	 * saved file may be, and PlaylistManagerReceiver handles the reply.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent intent = new Intent("com.gallavo.naruto.ringtones.offline.Audio322598.PlaylistManager.action.LOAD",
				null, this, Audio322598_PlaylistManager.class);
		intent.putExtra("com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.FILENAME", "Audio322598_playlist.json");
		intent.putExtra("com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Builds an empty expander playlist carrying the id, the stored modes and the owner class,
	 * stores it as the manager's current playlist, then sends the resource array ids the manager
	 * expands from. The refresh animation started here stops on PLAYLIST_EXPANDED, on
	 * ERROR_EXPANDING or in onStop.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.gallavo.naruto.ringtones.offline.Audio322598.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio322598_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio322598/playlist_798648_671848_322598";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio322598_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio322598_track_files);
		intent.putExtra("com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio322598_track_titles);
		intent.putExtra("com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio322598_track_descriptions);
		intent.putExtra("com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio322598_track_types);
		intent.putExtra("com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.FILENAME", "Audio322598_playlist.json");
		intent.putExtra("com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * The manager reads the playlist from its static slot, so setCurrentPlaylist has to come
	 * before startService.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.gallavo.naruto.ringtones.offline.Audio322598.PlaylistManager.action.SAVE",
				null, this, Audio322598_PlaylistManager.class);
		saveIntent.putExtra("com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.FILENAME", "Audio322598_playlist.json");
		Audio322598_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private boolean isPlayingOurPlaylist() {
		return (audioService != null &&
				playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Sets the mode on the activity's playlist and on the service's one, shuffling each. The
	 * service copy is shuffled again only if its order differs from this playlist, so when both
	 * refer to one object it is shuffled once. The mode is then committed to preferences under
	 * PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
            }
		}
		Playlist svcPlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (svcPlaylist != null) {
			svcPlaylist.shuffleMode = mode;
			// With no local playlist the service copy is shuffled unconditionally.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !svcPlaylist.hasSameOrder(playlist) : true)) {
				svcPlaylist.shuffle();
            }
		}
		updateShuffleIcon(mode);
		SharedPreferences settings = getSharedPreferences("com.gallavo.naruto.ringtones.offline.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
        }
	}

	/**
	 * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL; valueOf throws if the stored name is not a
	 * mode. The playlist, service and SEQUENTIAL fallbacks run only when no preferences object is
	 * returned.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = null;
		SharedPreferences settings = getSharedPreferences("com.gallavo.naruto.ringtones.offline.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			result = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	/**
	 * SHUFFLE only tints the current drawable with the active colour; any other mode resets the
	 * shuffle drawable and mutes it.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		int mutedTrackColor = inactiveColor;
		if (button != null) {
			switch (mode) {
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(mutedTrackColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				button.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(mutedTrackColor, android.graphics.PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applied to the service and the local playlist, tinted, then committed under REPEAT_MODE; a
	 * null or empty toast message shows nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
        }
		if (playlist != null) {
			playlist.repeatMode = mode;
        }
		updateRepeatIcon(mode);
		SharedPreferences settings = getSharedPreferences("com.gallavo.naruto.ringtones.offline.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
        }
	}

	/**
	 * Same lookup order as getShuffleMode, with OFF as the default stored value.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode result = null;
		SharedPreferences settings = getSharedPreferences("com.gallavo.naruto.ringtones.offline.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			result = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			} else if (audioService != null) {
				result = audioService.getRepeatMode();
			} else {
				result = Playlist.RepeatMode.OFF;
			}
		}
		return result;
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable; OFF and unknown modes use the plain drawable
	 * muted, ALL_TRACKS the plain drawable in the active colour.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		int mutedTrackColor = inactiveColor;
		if (repeatView != null) {
			switch (mode) {
				case OFF:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(mutedTrackColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
					repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(mutedTrackColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Builds share text as "title (artist, album, year)", listing only the parts present, then the
	 * URL when isRemote() holds. Title "Song", artist "A", year "1999" and url "a.mp3" give "Song
	 * (A, 1999) a.mp3". Without a title the URL alone is used, and no item gives an empty string.
	 * A result that is not empty is wrapped in listening_to.
	 */
	private String describeNowPlaying(AudioItem item) {
		String result;
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				result = title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					result += " (";
				}
				if (hasArtist) {
					result += artist;
					if (hasAlbum) {
						result += ", " + album;
                    }
					if (hasYear) {
						result += ", " + year;
                    }
				}
				else if (hasAlbum) {
					result += album;
					if (hasYear) {
						result += ", " + year;
                    }
				}
				else if (hasYear) {
					result += year;
                }
				if (hasArtist || hasAlbum || hasYear) {
					result += ")";
                }
				if (item.isRemote()) {
					if (result.length() > 0) {
						result += " ";
                    }
					result += item.uri;
				}
			} else {
				if (item.uri != null && item.uri.length() > 0) {
					result = item.uri;
				} else {
					result = "";
                }
			}
		} else {
			result = "";
        }
		return result.length() > 0 ? getString(R.string.listening_to, result) : "";
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingTrack != -1) {
					requestSetTone(pendingType, pendingTrack);
                }
			} else {
				pendingType = -1;
				pendingTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewID = view.getId();
			if (viewID == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					String action = audioService.getPlayAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					intent.putExtra("com.gallavo.naruto.ringtones.offline.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.gallavo.naruto.ringtones.offline.extra.PLAYER_TYPE", 0);
					startService(intent);
					eventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewID == R.id.pause) {
				if (audioService != null) {
					String action = audioService.getPauseAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewID == R.id.stop) {
				if (audioService != null) {
					String action = audioService.getStopAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewID == R.id.prev) {
				// When the service is not playing this list, previous and next only move the local
				// selection and redraw the rows, without starting playback.
				if (isPlayingOurPlaylist()) {
					String action = audioService.getPreviousAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
                        }
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewID == R.id.next) {
				if (isPlayingOurPlaylist()) {
					String action = audioService.getNextAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
                        }
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewID == R.id.indicator_shuffle) {
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE using the stored mode,
				// not the icon state.
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewID == R.id.indicator_repeat) {
				// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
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

	@Override
	public final void onItemSelected(int trackIndex) {
		if (trackIndex >= 0) {
			playIndex(trackIndex);
			eventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (allowRingtone && hasCellular()) {
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (allowNotification) {
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (allowAlarm) {
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (allowShare) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

    /**
     * The view is looked up on first use and kept; onStop does not clear this field.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = ((TextView) findViewById(R.id.time_current));
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = ((TextView) findViewById(R.id.time_total));
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

	/**
	 * The type here is the service code (1 ringtone, 2 notification, 4 alarm), unlike the menu
	 * code where alarm is 3. It checks in order for mounted external storage, a playlist, a valid
	 * item, a non-live track, and a phone radio for ringtones, before SetRingtoneService gets the
	 * item, the playlist folder and the type.
	 */
	private void setTrackAs(int which, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) == true) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(which)) {
					item = playlist.getItem(which);
                }
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
					} else if ((!hasCellular()) && (type == 1)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.gallavo.naruto.ringtones.offline.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.gallavo.naruto.ringtones.offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.gallavo.naruto.ringtones.offline.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only 1, 2 and 4 have names; other values throw, so callers pass the service codes.
	 */
	private String getTypeName(int type) {
		String name;
		switch (type) {
		case 1:
			name = getString(R.string.ringtone);
			break;
		case 2:
			name = getString(R.string.notification_sound);
			break;
		case 4:
			name = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * The text is stored even when the view is missing, so it survives instance-state saving.
	 */
	private void showStatus(String status) {
		statusText = status;
		if (trackTitleView == null) {
			trackTitleView = ((TextView) findViewById(R.id.track_title));
        }
		if (trackTitleView != null) {
			trackTitleView.setText(status);
        }
	}

	/**
	 * The type is the menu code 1 to 3. Without storage permission it asks for it, showing a
	 * rationale dialog first when the platform says so, using the type as the request code so
	 * onRequestPermissionsResult can map it back. With permission it maps 3 to alarm code 4, sets
	 * the tone and clears the pending pair.
	 */
	private void requestSetTone(int type, int which) {
		pendingType = type;
		pendingTrack = which;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener resultListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int button) {
						if (button == DialogInterface.BUTTON_POSITIVE) {
                            // pendingType still holds the type stored above, so the request code
                            // matches the non-dialog path.
                            ActivityCompat.requestPermissions(
									Audio322598.this,
									new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingType
                            );
						} else {
							pendingType = -1;
							pendingTrack = -1;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dlg) {
						pendingType = -1;
						pendingTrack = -1;
					}
				};
                showConfirmDialog(message, resultListener, cancelListener);
            } else {
				ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
			switch (type) {
			case 1:
				setTrackAs(which, 1);
				break;
			case 2:
				setTrackAs(which, 2);
				break;
			case 3:
				setTrackAs(which, 4);
				break;
			default:
				break;
			}
			pendingType = -1;
			pendingTrack = -1;
		}
	}

	/**
	 * Fills the dialog fields from the item and an optional stream result; DownloadResult.empty()
	 * is compared by identity. A non-zero status reads as online, and the listener, peak, max and
	 * bitrate lines follow. Artist, album and year are cleared here, so those dialog sections
	 * hide.
	 */
	private void setTrackInfo(AudioItem item, DownloadResult result) {
		if (result != null && result != DownloadResult.empty()) {
			String newLine = System.getProperty("line.separator");
			if (result.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + newLine + newLine + result.getSongTitle();
			} else {
				trackInfoTitle = item.title;
            }
            trackInfoShoutcast = (result.status != 0 ?
					getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline))
								 + newLine
								 + getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))
								 + newLine
								 + getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))
								 + newLine
								 + getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))
								 + newLine
								 + getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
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
	 * The loader and item are cleared at once; the dialog work is posted to the handler so the
	 * progress dialog (id 3) is removed and the info dialog (id 2) shown on the handler's thread
	 * with its scroll reset to the top.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult result) {
		trackInfoLoader = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					setTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = (new android.support.v7.app.AlertDialog.Builder(this))
				.setCancelable(true)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dlg, int which) {
							showingTrackInfo = false;
						}
					}
                ).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dlg) {
							showingTrackInfo = false;
						}
					}
                ).create();
                break;
		case 3:
			ProgressDialog pdialog = new ProgressDialog(this);
			dialog = pdialog;
			pdialog.setMessage(getString(R.string.getting_track_info));
			pdialog.setIndeterminate(true);
			pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dlg) {
						if (trackInfoLoader != null) {
							trackInfoLoader.cancel(true);
							trackInfoLoader = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				}
                );
			break;
		default:
			dialog = super.onCreateDialog(id);
                break;
		}
		return dialog;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		trackInfoItem = null;
		audioService = null;
	}

	/**
	 * One Toast is reused, so quick repeated toggles replace the text instead of queuing messages.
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
	 * Both buttons share one listener, which tells them apart by the button argument; back or
	 * outside touch goes to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		(new android.support.v7.app.AlertDialog.Builder(this))
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * The pause button shows only when isPlaying is true and the service holds this playlist;
	 * otherwise play shows. Example: another screen's playlist playing gives the play button here.
	 */
	private void updatePlayButtons(boolean isPlaying) {
		boolean ourPlaylist = (isPlaying && isPlayingOurPlaylist());
		if (playButton == null) {
			playButton = ((ImageButton) findViewById(R.id.play));
        }
		if (playButton != null) {
			if (ourPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
            }
		}
		if (pauseButton == null) {
			pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
		if (pauseButton != null) {
			if (ourPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
            }
		}
	}

	/**
	 * A missing telephony service counts as having a radio; only PHONE_TYPE_NONE counts as none.
	 */
	private boolean hasCellular() {
		TelephonyManager tman = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (tman == null || tman.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio322598_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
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
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameResId == -1) {
			appNameResId = AppInfo.getAppNameResId(this);
		}
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			// Track info is being restored when the dialog was open or an item was still loading.
			boolean wasShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			restoringTrackInfo = trackInfoItem != null ? true : wasShowingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				showStatus(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		refreshPending = false;
		// When the manager is already loading or expanding, no new request is sent; the flags are
		// recomputed only on a fresh start and the animation resumes if an expansion is running.
		if (!Audio322598_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio322598_track_types,
					R.array.Audio322598_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A saved playlist up to one day old is reused unless track info is being restored.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				// A non-expandable list is built synchronously from the four resource arrays and
				// shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio322598/playlist_798648_671848_322598";
				Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio322598_track_files,
						R.array.Audio322598_track_titles,
						R.array.Audio322598_track_descriptions,
						R.array.Audio322598_track_types);
				loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.ownerClassName = getClass().getName();
				playlist = loaded.build();
				updateAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio322598_track_types,
						R.array.Audio322598_track_files);
			}
			if (Audio322598_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Volume keys control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// The rotation is read once at creation.
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}
		// -1 means no swatch yet, so colours come from the toolbar theme.
		applyColors(-1);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				final int id = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
							   ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				final MenuItem modeItem = shuffleMenu.findItem(id);
				if (modeItem != null) {
					modeItem.setChecked(true);
                }
			}
		}
		final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id;
				switch (repeatMode) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						id = R.id.repeat_mode_off;
						break;
				}
				MenuItem modeItem = repeatMenu.findItem(id);
				if (modeItem != null) {
					modeItem.setChecked(true);
                }
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAs(pendingTrack, 1);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAs(pendingTrack, 2);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackAs(pendingTrack, 4);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingType = -1;
		pendingTrack = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.resume();
			PlaylistStatus status = Audio322598_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
					TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (title != null) {
						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
							title.setText(trackInfoTitle);
						else {
							title.setText(getString(R.string.track_has_no_title));
                        }
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist == null) || (trackInfoArtist.length() <= 0)) {
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if (artistLine != null)
							artistLine.setVisibility(View.GONE);
						if (artistText != null)
							artistText.setVisibility(View.GONE);
					}
					else {
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0)) {
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if (albumLine != null)
							albumLine.setVisibility(View.GONE);
						if (albumText != null)
							albumText.setVisibility(View.GONE);
					}
					else {
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear == null) || (trackInfoYear.length() <= 0)) {
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if (yearLine != null)
							yearLine.setVisibility(View.GONE);
						if (yearText != null)
							yearText.setVisibility(View.GONE);
					}
					else {
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() <= 0)) {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);
						if (shoutcastText != null)
							shoutcastText.setVisibility(View.GONE);
					}
					else {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription == null) || (trackInfoDescription.length() <= 0)) {
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);
						if (descriptionText != null)
							descriptionText.setVisibility(View.GONE);
					}
					else {
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
										@Override
										public final void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
                                        }
									});
                            }
						}
					}
			}
		}
		else if (id == 3) {
			// Dialog 3 starts loading info for trackInfoItem: a live stream is fetched with the
			// Downloader unless its URL matches lastBadHtml, in which case the info shows at once
			// with an empty result.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						trackInfoItem = item;
						Downloader task = new Downloader(new Audio322598_TrackDownloadListener(this, item));
						trackInfoLoader = task;
						task.execute(new String[] { item.uri });
					}
					else {
						showTrackInfo(item, DownloadResult.empty());
                    }
                } else {
					// Non-live tracks read their info from an asset file descriptor or, for other
					// items, from the cache task keyed by uri.
					trackInfoItem = item;
					TrackInfoListener callback = new Audio322598_TrackInfoCallback(this, item);
					if (item.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
						trackInfoLoader = task;
						try {
							String assetFilename = item.uri;
							String folder = playlist.folder;
							// The folder, when set, prefixes the asset name: folder "sounds" and
							// uri "a.mp3" give "sounds/a.mp3", a null or empty folder gives
							// "a.mp3".
							String path = folder != null && !"".equals(folder) ? folder + "/" + assetFilename : assetFilename;
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						} catch (IOException exc) {
							exc.printStackTrace();
							trackInfoLoader = null;
							trackInfoItem = null;
							// The info dialog, with the item's title and description only, is posted
							// to the handler rather than shown while the dialog is still being prepared.
							if (handler != null) {
								handler.post(new Audio322598_ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
						CacheTrackInfoTask task = new CacheTrackInfoTask(callback);
						trackInfoLoader = task;
						task.execute(new String[] { item.uri });
					}
				}
			} else {
				// With nothing to load, the progress dialog is closed on the next handler turn and
				// a message says the info could not be had.
				if (handler != null) {
					handler.post(new Audio322598_TrackInfoErrorRunnable(this));
                }
			}
		}
	}

	/**
	 * A null URL counts as not new.
	 */
	private boolean isNewHtml(String url) {
		return ((url != null) && (!url.equals(lastBadHtml)));
	}

	/**
	 * False without the cache service or with a null or empty uri; otherwise the cache service's
	 * path for the uri is checked on disk.
	 */
	private static boolean fileExists(Audio322598 activity, String uri) {
		return activity.audioCacheService != null && uri != null && uri.length() > 0
				&& new File(activity.audioCacheService.getPath(uri)).exists();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int which = item.getItemId();
		boolean handled = true;
		if (which != -1) {
			switch (item.getGroupId()) {
			case 1:
				if (allowRingtone) {
					if (canWriteSettings()) {
						requestSetTone(1, which);
					} else {
						requestWriteSettings(1, which);
                    }
				}
				break;
			case 2:
				if (allowNotification) {
					if (canWriteSettings()) {
						requestSetTone(2, which);
					} else {
						requestWriteSettings(2, which);
                    }
				}
				break;
			case 3:
				if (allowAlarm) {
					if (canWriteSettings()) {
						requestSetTone(3, which);
					} else {
						requestWriteSettings(3, which);
                    }
				}
				break;
			case 4:
				if (allowShare) {
					// The share text comes from describeNowPlaying; an empty result falls back to
					// listening_to with the app name.
					Intent intent = null;
					if (playlist == null) {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					} else {
						AudioItem track = playlist.getItem(which);
						if (track == null) {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else {
							String text = describeNowPlaying(track);
							String message;
							if (text.length() == 0) {
								String appName = AppInfo.getAppName(this, appNameResId);
								message = getString(R.string.listening_to, appName);
							} else {
								message = text;
                            }
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						}
					}
					if (intent != null) {
						startActivity(intent);
                    }
				}
				break;
			// Info sets trackInfoItem before showDialog(3), because onPrepareDialog reads it to
			// start the load.
			case 6:
				if (playlist != null) {
					AudioItem track = playlist.getItem(which);
					if (track != null) {
						track.type.isLiveStream();
						trackInfoItem = track;
						showDialog(3);
					}
				}
				break;
			// Group 11 downloads with autoplay, group 12 without, and only cacheable non-live
			// tracks; with no bound cache service an intent carries the same request.
			case 11:
				if (playlist != null) {
					final AudioItem trackItem = playlist.getItem(which);
					if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(trackItem.uri, false, true);
						} else {
                            Intent intent = new Intent("com.gallavo.naruto.ringtones.offline.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.gallavo.naruto.ringtones.offline.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.gallavo.naruto.ringtones.offline.extra.AUTOPLAY", true);
                            startService(intent);
                        }
						eventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case 12:
				if (playlist != null) {
					final AudioItem trackItem = playlist.getItem(which);
					if (trackItem != null) {
						if (trackItem.isCacheable()) {
							if (!trackItem.type.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.download(trackItem.uri, false, false);
								} else {
									Intent intent = new Intent("com.gallavo.naruto.ringtones.offline.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.gallavo.naruto.ringtones.offline.extra.FROM_URI", trackItem.uri);
									intent.putExtra("com.gallavo.naruto.ringtones.offline.extra.AUTOPLAY", false);
									startService(intent);
                                }
                            }
                        }
					}
				}
				break;
			case 13:
				if (playlist != null && audioCacheService != null) {
					final AudioItem trackItem = playlist.getItem(which);
					if (trackItem != null) {
						audioCacheService.cancelDownload(trackItem.uri);
					}
				}
				break;
			case 14:
				playIndex(which);
				eventName();
				getActivityTitleForAnalytics();
				break;
			case 15:
				playIndex(which);
				eventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only when the row is the track the service is playing from this
			// playlist.
			case 16:
				if (audioService != null && playlist != null) {
					boolean isSelectedItem = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(which));
					if (isSelectedItem) {
						audioService.resumePosition = 0;
						audioService.setAutoStart(false);
						String action = audioService.getPauseAction();
						Intent intent = new Intent(action, null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null) {
					boolean isSelectedItem = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(which));
					if (isSelectedItem) {
						audioService.resumePosition = 0;
						audioService.setAutoStart(false);
						String action = audioService.getStopAction();
						Intent intent = new Intent(action, null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			// Rewinds a track: the playing one seeks to 0, and its cached progress is zeroed when
			// the cache service is bound; the rows redraw when anything changed.
			case 18:
				if (audioService != null && playlist != null) {
					boolean changed;
					boolean isSelectedItem = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(which));
					if (isSelectedItem) {
						audioService.resumePosition = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.uriAt(which), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.uriAt(which), 0);
						changed = true;
                    } else {
						changed = false;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the track's cached file, directly or through an intent when the cache
			// service is not bound.
			case 19:
				if (playlist != null) {
					final AudioItem trackItem = playlist.getItem(which);
					if (trackItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(trackItem.uri);
						} else {
							Intent intent = new Intent("com.gallavo.naruto.ringtones.offline.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.gallavo.naruto.ringtones.offline.extra.FROM_URI", trackItem.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				handled = super.onContextItemSelected(item);
				break;
			}
		} else {
			handled = super.onContextItemSelected(item);
        }
		return handled;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
			}
		} else {
			menu.removeItem(R.id.share);
        }
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshAnimation();
            }
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			eventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.repeat_mode_all:
			handled = (playlist != null ? true : false);
			if (handled) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
			break;
		case R.id.repeat_mode_off:
			handled = (playlist != null ? true : false);
			if (handled) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
			break;
		case R.id.repeat_mode_single:
			handled = (playlist != null ? true : false);
			if (handled) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
			break;
		case R.id.share:
			// Shared text prefers the service's loaded track, adding its URL when remote; then the
			// local current item; then listening_to with the app name.
			String text = "";
			if (audioService != null && audioService.isTrackLoaded()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (text.length() > 0)
						text += " ";
					text += currentItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				text = describeNowPlaying(playlist.getCurrentItem());
			}
			if (text.length() == 0) {
				String appName = AppInfo.getAppName(this, appNameResId);
				text = getString(R.string.listening_to, appName);
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(shareIntent);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.stop:
			if (audioService != null) {
				String action = audioService.getStopAction();
				Intent intent = new Intent(action, null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		default:
			handled = false;
            break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		saveListPosition();
		retainingConfig = false;
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.gallavo.naruto.ringtones.offline.audio.action.START",
                    null, this, AudioService.class);
			intent.putExtra("com.gallavo.naruto.ringtones.offline.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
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
			IntentFilter intentFilter = new IntentFilter("com.gallavo.naruto.ringtones.offline.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.gallavo.naruto.ringtones.offline.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentFilter);
            }
		}
		
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.gallavo.naruto.ringtones.offline.Audio322598.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.gallavo.naruto.ringtones.offline.Audio322598.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.gallavo.naruto.ringtones.offline.Audio322598.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.gallavo.naruto.ringtones.offline.Audio322598.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.gallavo.naruto.ringtones.offline.Audio322598.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
            }
		}
		
		updateControls();
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, in the activity's preferences, along
	 * with the playlist's player state and current index; nothing is stored without a layout
	 * manager.
	 */
	private void saveListPosition() {
		int position = 0;
		if (layoutManager != null) {
			position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
            }
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefEditor = prefs.edit();
				if (prefEditor != null) {
					prefEditor.putInt("listIndex", position);
					if (playlist != null) {
						prefEditor.putString("playerState", playlist.playerState.name());
						prefEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefEditor.commit();
				}
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio322598_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
        }
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// A bind still in flight is undone too.
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// The blink starts again when the next start connects to a paused service.
		if (blinkHelper != null && currentTimeView != null) {
			blinkHelper.stop();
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
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();		
	}

	/**
	 * The seek bar is enabled only while the service holds this playlist. With a track loaded, its
	 * maximum is the duration, and the position and times are shown; a playing service also
	 * schedules progressRunnable a second later.
	 */
	private void updateControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			boolean enableSeekBar = ((audioService != null)
                                     && isPlayingOurPlaylist());
			if (enableSeekBar) {
				seekBar.setEnabled(true);
				if (audioService.isTrackLoaded()) {
                    final int max = audioService.getDuration();
                    seekBar.setMax(max);
                    // The title is refreshed only when the title view is not cached, which is the
                    // case after onStop or playIndex cleared it.
                    if (trackTitleView == null) {
                        showStatus(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only while the service plays this list;
                        // the time text follows either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingOurPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
				updatePlayButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
            }
		}
	}

	/**
	 * Re-posts itself each second while the service is playing and stops once it is not; a
	 * position of -1 shows 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null && seekBar != null) {
				int position = audioService.getCurrentPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000);
                }
            }
		}
	};

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The service is taken from the binder's serviceRef; after the controls refresh, a
			// paused service restarts the blink.
			audioService = ((AudioService) ((ServiceBinder) binder).serviceRef.get());
			serviceBound = true;
			updateControls();
			if (audioService.getState() == AudioService.State.Paused) {
				if (blinkHelper != null) {
					blinkHelper.start();
                }
            }
			if (playlist != null && audioService != null) {
				Playlist newPlaylist = audioService.getPlaylist();
				// If the service already plays the same playlist, its object replaces ours so both
				// share one; if it has no playlist or an empty one, it gets ours. Autostart is
				// turned off either way.
				if (newPlaylist != null && newPlaylist.size() != 0) {
					if (playlist.isSameAs(newPlaylist)) {
						playlist = newPlaylist;
						audioService.resumePosition = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(newPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setAutoStart(false);
				}
				// A refresh waiting on the service starts the first track now that the service is
				// available.
				if (refreshPending) {
					playIndex(0);
					refreshPending = false;
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag changes; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The service is told which cache data file this screen uses.
			audioCacheService = ((AudioCacheService) ((ServiceBinder) binder).serviceRef.get());
			cacheServiceBound = true;
			audioCacheService.setItem("Audio322598_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			cacheListener = null;
		}
	};

	/**
	 * Creates the adapter on first use and otherwise only swaps its playlist, then scrolls to the
	 * saved list position. A pending refresh plays the first track when the service is stopped, or
	 * paused on another playlist.
	 */
	private void updateAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio322598));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
                }
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
                }
			}
			if (refreshPending && playlist != null && audioService != null) {
				boolean ourPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !ourPlaylist)) {
					playIndex(0);
                }
				refreshPending = false;
			}
		}
	}

	/**
	 * The item is read through the adapter, so the index refers to the adapter's playlist. Nothing
	 * plays without the service; when it exists the playlist is handed over and the play action
	 * started at the index. If the service is not bound yet, the same intent binds it.
	 */
	private void playIndex(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
        }
		PlaylistAdapter recyclerViewAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (recyclerViewAdapter != null ? recyclerViewAdapter.getItem(index) : null);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.gallavo.naruto.ringtones.offline.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached title view makes updateControls refresh the status text.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateControls();
            }
		}
	}
	
	/**
	 * The menu can be created after the first request, so without the item only progressWhenReady
	 * is set.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
        }
	}
	
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
		progressWhenReady = false;
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
            }
        }
		applyColors(textColor);
	}

	/**
	 * -1 takes the active colour from the toolbar theme's text colours, any other value uses it
	 * directly. The inactive colour is derived from the theme and the active colour, then the
	 * buttons and times are tinted.
	 */
	private void applyColors(int textColor) {
		if (textColor == -1) {
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				activeColor = ThemeUtils.getDefaultColor(ThemeUtils.getTextColors(this, themeId));
			}
		} else {
			activeColor = textColor;
        }
		inactiveColor = activeColor;
		int inactiveThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (inactiveThemeId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getTextColors(
                    this, inactiveThemeId), activeColor);
		}

		ImageView playView = ((ImageView) findViewById(R.id.play));
		if (playView != null) {
			playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
		ImageView pauseView = ((ImageView) findViewById(R.id.pause));
		if (pauseView != null) {
			pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(activeColor);
        }
		TextView currentView = (TextView) findViewById(R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(activeColor);
        }
		ImageView prevView = ((ImageView) findViewById(R.id.prev));
		if (prevView != null) {
			prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
		ImageView nextView = ((ImageView) findViewById(R.id.next));
		if (nextView != null) {
			nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
		TextView totalView = ((TextView) findViewById(R.id.time_total));
		if (totalView != null) {
			totalView.setTextColor(activeColor);
		}
	}

    /**
     * Stores the pending pair and offers the system screen that grants write-settings access to
     * this package; its result comes back to onActivityResult under request code 50.
     */
    private void requestWriteSettings(int type, int which) {
        this.pendingType = type;
        this.pendingTrack = which;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent =
                                new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.gallavo.naruto.ringtones.offline"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingType = -1;
                        pendingTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingTrack = -1;
            }
        };
        showConfirmDialog(message, dialogListener, cancelListener);
    }

    /**
     * Before Android M writing system settings needs no runtime grant, so the result is true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }
}
