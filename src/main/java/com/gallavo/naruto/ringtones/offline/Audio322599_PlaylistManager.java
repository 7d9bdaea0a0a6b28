/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome by broadcast. Progress is kept in a volatile field and mirrored
 * to shared preferences by updateStatus, so readStatus and the isLoading, isSaving and isExpanding
 * helpers can query it without a service instance. A loaded or expanded playlist is held in a
 * static field shared through package accessors, and EXPAND and SAVE act on it, so a playlist must
 * be set first. CANCEL is caught in onStartCommand, which sets flags that the worker checks
 * between steps.
 */
package com.gallavo.naruto.ringtones.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio322599_PlaylistManager extends IntentService {

	// processing flags
	private volatile boolean cancelled;
	/**
	 * Changed only through updateStatus, so the field and the stored preference hold the same
	 * value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds whichever loader ran last, for a load or a save; onStartCommand and onDestroy read it
	 * on the main thread while the worker writes it, and volatile makes those writes visible
	 * there.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	// currently loaded Playlist
	private static Playlist currentPlaylist;

	public Audio322599_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio322599_PlaylistManager");
	}

	
	// static accessor methods for currentPlaylist
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	/**
	 * Static, so the playlist outlives this service instance; in this class it is replaced only
	 * after a successful load or expand, just before the broadcast.
	 */
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

	
	// last known status of PlaylistManager operations, as stored in the preferences
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Falls back to UNKNOWN when no STATUS key is stored; stored values are enum names written
		// by updateStatus, which valueOf turns back into constants.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences(
				"com.gallavo.naruto.ringtones.offline.Audio322599.PlaylistManager", 
				Context.MODE_PRIVATE);
		if (pref!=null) {
			if (pref.contains("STATUS")) {
				status = PlaylistStatus.valueOf(pref.getString("STATUS", (PlaylistStatus.UNKNOWN).name()));
			}
		}
		return status;
	}

	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status==PlaylistStatus.EXPANDING;
	}

	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving, so both report true during
		// an expansion.
		return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
	}

	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
	}

	
	// loads the Playlist stored in the specified file, if it is not older than
	// maxPlaylistAgeMillis and the PlaylistLoader was not interrupted
	private Playlist loadFromFile(String filename, long maxPlaylistAgeMillis) {
		Playlist playlist = null;
		
		// The loader is stored in the field before loading, so a CANCEL handled on the main thread
		// can mark it cancelled mid-load.
		loader = new Playlist.PlaylistLoader();
		if (loader!=null) {
			try {
				// now is taken before load, so the time spent reading the file is not counted in
				// the age.
				long now = System.currentTimeMillis(); 
				// This call sets timestamp and the interrupted or failed state. An interrupted
				// or failed load leaves the status at LOADING.
				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed()) {
					// do nothing, playlist is null
				} else {
					// compare now with last modified date
					long age = now - loader.timestamp;
					// A limit of 0 or less turns the age check off. With the default limit of
					// 86400000 ms, a file stamped 25 hours ago has age 90000000, which exceeds it,
					// so the status becomes STALE and null is returned; a timestamp in the future
					// gives a negative age and is stale too.
					if (maxPlaylistAgeMillis>0l && (age<0l || age>maxPlaylistAgeMillis)) {
						// playlist is stale
						updateStatus(PlaylistStatus.STALE);
					} else {
						// playlist is good, load from file now to create playlist
						playlist = loader.createPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND rather than ERROR_LOADING; both leave
				// playlist null.
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	
	private void savePlaylist(Playlist playlist, String destFilename) {
		
		// Null or empty input fails at once with ERROR_SAVING, and no save is attempted.
		if (playlist==null || destFilename==null || "".equals(destFilename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(destFilename, null);
		} else {
			updateStatus(PlaylistStatus.SAVING);
			// The saving loader also takes the loader field; onDestroy leaves it uncancelled while
			// status is SAVING, but a CANCEL in onStartCommand still marks it cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader!=null) {
				try {
					loader.save(this, destFilename);
					// SAVED is stored before the broadcast, so receivers that call isSaving see
					// false.
					updateStatus(PlaylistStatus.SAVED);
					// broadcast filename was saved
					Intent intent = new Intent(); 
					intent.setAction("com.gallavo.naruto.ringtones.offline.Audio322599.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.FILENAME", destFilename);
					sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					updateStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(destFilename, null);
				}
			}
		}
	}

	
	private void updateStatus(PlaylistStatus update) {
		status = update;
		// commit writes synchronously, so the stored status is current before any broadcast that
		// follows.
		SharedPreferences pref = getSharedPreferences(
				"com.gallavo.naruto.ringtones.offline.Audio322599.PlaylistManager", 
				Context.MODE_PRIVATE);
		if (pref!=null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor!=null) {
				editor.putString("STATUS", update.name());
				editor.commit();
			}
		}
	}

	
	private void broadcastError(String filename, String playlistId) {
		// broadcast the current status as an error
		Intent intent = new Intent(); 
		intent.setAction("com.gallavo.naruto.ringtones.offline.Audio322599.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field rather than a parameter, so callers must set it with
		// updateStatus before broadcasting.
		intent.putExtra("com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.STATUS", status.name());
		if (filename!=null)
			intent.putExtra("com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.FILENAME", filename);
		if (playlistId!=null)
			intent.putExtra("com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(intent);
	}


	@Override
	public void onCreate() {
		super.onCreate();
	}

	
	@Override
	public void onDestroy() {
		// A save in progress is not cancelled here; a load or expansion that is running or pending
		// is.
		if (status!=PlaylistStatus.SAVING) {
			if (loader!=null && (loader.isRunning() || loader.isPending()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander!=null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent!=null) {
			String action = intent.getAction();
			if ("com.gallavo.naruto.ringtones.offline.Audio322599.PlaylistManager.action.LOAD".equals(action)) {

				// LOADING is stored before any check, so isLoading reports true while this request
				// runs.
				updateStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.FILENAME");
				// Without this extra, playlists older than one day count as stale; passing 0
				// disables the age check.
				long maxPlaylistAgeMillis = intent.getLongExtra("com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename==null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadFromFile(filename, maxPlaylistAgeMillis);

					// Cancellation is checked first, so a cancelled request reports
					// CANCELLED_LOADING even if a playlist was read.
					if (cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist!=null) {
						if (playlist!=null) {
							Intent intentout = new Intent(); 
							intentout.setAction("com.gallavo.naruto.ringtones.offline.Audio322599.PlaylistManager.broadcast.PLAYLIST_LOADED");
							intentout.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is set before the broadcast, so receivers can
							// fetch it with getCurrentPlaylist.
							setCurrentPlaylist(playlist);
							intentout.putExtra("com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(intentout);
						}
					} else {
						Intent intentout = new Intent(); 
						intentout.setAction("com.gallavo.naruto.ringtones.offline.Audio322599.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						intentout.addCategory(Intent.CATEGORY_DEFAULT);
						// Here status is NOT_FOUND, STALE or ERROR_LOADING, or still LOADING after
						// an interrupted or failed load.
						intentout.putExtra("com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.STATUS", status.name());
						intentout.putExtra("com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(intentout);
					}
				}
				
			} else if ("com.gallavo.naruto.ringtones.offline.Audio322599.PlaylistManager.action.EXPAND".equals(action)) {

				updateStatus(PlaylistStatus.EXPANDING);
				// Works on the static current playlist; without one the request ends with
				// ERROR_EXPANDING and no id.
				Playlist playlist = getCurrentPlaylist();
				if (playlist!=null) {
					// Kept because playlist is reassigned below, and error broadcasts still need
					// to name the original.
					String currentPlaylistId = playlist.id;
					// A resource id that was not supplied is 0, which has no array, so the
					// expansion ends in ERROR_EXPANDING.
					int urls_res_id = intent.getIntExtra("com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.FILES_RES_ID", 0);
					int titles_res_id = intent.getIntExtra("com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptions_res_id = intent.getIntExtra("com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypes_res_id = intent.getIntExtra("com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String destFilename = intent.getStringExtra("com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					// A null filename does not equal the empty string, so the save flag is still
					// read and savePlaylist then reports ERROR_SAVING; only an empty filename
					// rules out the save.
					if (!"".equals(destFilename))
						saveAfterExpanding = intent.getBooleanExtra("com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// A CANCEL that arrived before this point ends the request before any resource
					// arrays are read.
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
						return;
					} else if (playlist!=null) {
						Resources res = this.getResources();
						// All four array ids must be non-zero; otherwise playlist becomes null and
						// the request ends with ERROR_EXPANDING.
						if (res!=null && urls_res_id!=0 && titles_res_id!=0 && descriptions_res_id!=0 && trackTypes_res_id!=0) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander!=null) {
								String[] urls = res.getStringArray(urls_res_id);
								String[] titles = res.getStringArray(titles_res_id);
								String[] descriptions = res.getStringArray(descriptions_res_id);
								String[] trackTypes = res.getStringArray(trackTypes_res_id);
								// Metadata is copied from the current playlist onto the expander
								// before expand and build produce the new playlist from the four
								// arrays.
								expander.description = playlist.description;
								expander.version = playlist.version;
								expander.author = playlist.author;
								expander.lastModified = playlist.lastModified;
								playlist = expander.expand(urls, titles, descriptions, trackTypes).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}

					// As in LOAD, a cancelled expander takes precedence over a built playlist.
					if (expander!=null && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else if (playlist!=null) {
						updateStatus(PlaylistStatus.EXPANDED);
						if (playlist!=null) {
							Intent intentout = new Intent(); 
							intentout.setAction("com.gallavo.naruto.ringtones.offline.Audio322599.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intentout.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							intentout.putExtra("com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(intentout);
						}
						// Saving follows the EXPANDED broadcast, so status then moves to SAVING
						// and on to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, destFilename);
						}
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			}  else if ("com.gallavo.naruto.ringtones.offline.Audio322599.PlaylistManager.action.SAVE".equals(action)) {

				// savePlaylist sets SAVING again, or replaces it with ERROR_SAVING when there is
				// no current playlist or filename.
				updateStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.FILENAME"));

			} else if ("com.gallavo.naruto.ringtones.offline.Audio322599.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here on the main thread as soon as it arrives, because onHandleIntent
		// would see it only after the running request finished.
		if (intent!=null && "com.gallavo.naruto.ringtones.offline.Audio322599.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			// cancelled belongs to this instance and is not reset, so any request this instance
			// still handles also sees it.
			cancelled = true;
			if (loader!=null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander!=null)
				expander.cancel();
			stopSelf();
		}
		// The CANCEL intent is still queued by the superclass, and onHandleIntent does nothing for
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

}
