/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a broadcast carrying a filename, playlist id or status name. Every
 * step writes its PlaylistStatus to a field and to private shared preferences, so the static
 * helpers such as isLoadingOrExpanding can read progress from any ContextWrapper. The loaded or
 * expanded playlist lives in a static field: expand and save both read that field, so a load or a
 * setCurrentPlaylist call must come first, or they end in ERROR_EXPANDING or ERROR_SAVING. Cancel
 * intents are acted on in onStartCommand on the main thread, which sets flags that the worker
 * checks between steps.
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

/**
 * An {@link IntentService} subclass that loads, expands and saves the playlist on a separate
 * handler thread.
 */
public class Audio322598_PlaylistManager extends IntentService
{
	/**
	 * Actions handled by onHandleIntent. ACTION_CANCEL is acted on in onStartCommand instead,
	 * because queued intents wait behind the request that is running.
	 */
	public static final String ACTION_LOAD_PLAYLIST = "com.gallavo.naruto.ringtones.offline.Audio322598.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND_PLAYLIST = "com.gallavo.naruto.ringtones.offline.Audio322598.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE_PLAYLIST = "com.gallavo.naruto.ringtones.offline.Audio322598.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.gallavo.naruto.ringtones.offline.Audio322598.PlaylistManager.action.CANCEL";

	/**
	 * Broadcasts are sent with CATEGORY_DEFAULT. BROADCAST_ERROR covers failures and cancellations
	 * of load, expand and save, and its EXTRA_STATUS value tells them apart.
	 */
	public static final String BROADCAST_ERROR = "com.gallavo.naruto.ringtones.offline.Audio322598.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.gallavo.naruto.ringtones.offline.Audio322598.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.gallavo.naruto.ringtones.offline.Audio322598.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.gallavo.naruto.ringtones.offline.Audio322598.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.gallavo.naruto.ringtones.offline.Audio322598.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Keys for request extras and broadcast extras. EXTRA_STATUS carries a PlaylistStatus name.
	 */
	public static final String EXTRA_FILENAME = "com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Preferences file and key under which setStatus stores the latest status name for getStatus
	 * to read back.
	 */
	private static final String PREFS_NAME = "com.gallavo.naruto.ringtones.offline.Audio322598.PlaylistManager";
	private static final String PLAYLIST_STATUS = "STATUS";

	/**
	 * Kept in fields so that onStartCommand and onDestroy, running on the main thread, can cancel
	 * work on the worker thread. volatile makes each new reference visible across those threads.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once set, this stays true for the life of this service instance, so any later load or expand
	 * on it ends as cancelled.
	 */
	private volatile boolean cancelRequested;

	/**
	 * In-memory copy of the latest status. It is sent as EXTRA_STATUS, and onDestroy checks it to
	 * spare a running save.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Static, so it is shared with callers in the package and outlives the service. The worker
	 * thread writes it after a successful load or expand.
	 */
	private static Playlist currentPlaylist;

	public Audio322598_PlaylistManager()
	{
		super( "Audio322598_PlaylistManager" );

		// Only the field starts as UNKNOWN. Preferences keep whatever was last written until
		// setStatus runs.
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Reads the status that setStatus stored. It returns UNKNOWN when none was ever stored, so a
	 * fresh install reports neither loading nor expanding.
	 */
	static PlaylistStatus getStatus( ContextWrapper contextWrapper )
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences( Audio322598_PlaylistManager.PREFS_NAME,
				Context.MODE_PRIVATE );
		if ( settings != null )
		{
			if ( settings.contains( Audio322598_PlaylistManager.PLAYLIST_STATUS ) )
			{
				status = PlaylistStatus
						.valueOf( settings.getString( Audio322598_PlaylistManager.PLAYLIST_STATUS, status.name() ) );
			}
		}
		return status;
	}

	/**
	 * Returns true if a playlist is being expanded.
	 */
	static boolean isExpanding( ContextWrapper contextWrapper )
	{
		boolean expanding = false;

		// Because the answer comes from persisted status, it reflects the last status written,
		// even by a service instance that has since stopped.
		PlaylistStatus playlistStatus = Audio322598_PlaylistManager
				.getStatus( contextWrapper );

		if ( (playlistStatus == PlaylistStatus.EXPANDING) )
		{
			expanding = true;
		}

		return expanding;
	}

	/**
	 * Returns true if a playlist is being loaded or expanded.
	 */
	static boolean isLoadingOrExpanding( ContextWrapper contextWrapper )
	{
		boolean isLoadingOrExpanding = false;

		PlaylistStatus playlistStatus = Audio322598_PlaylistManager
				.getStatus( contextWrapper );

		if ( (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING) )
		{
			isLoadingOrExpanding = true;
		}

		return isLoadingOrExpanding;
	}

	/**
	 * Returns true if a playlist is being saved or expanded.
	 */
	static boolean isSavingOrExpanding( ContextWrapper contextWrapper )
	{
		boolean isSavingOrExpanding = false;

		PlaylistStatus playlistStatus = Audio322598_PlaylistManager
				.getStatus( contextWrapper );

		if ( (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING) )
		{
			isSavingOrExpanding = true;
		}

		return isSavingOrExpanding;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Lets callers supply the playlist that later expand and save requests act on.
	 */
	static void setCurrentPlaylist( Playlist currentPlaylist )
	{
		Audio322598_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// Only the loader is spared during SAVING, because savePlaylist uses a loader to write.
		// The expander is cancelled whenever it is still pending or running.
		if ( status != PlaylistStatus.SAVING )
		{
			// Don't immediately cancel if a save is taking place.
			if ( (loader != null) && (loader.isPending() || loader.isRunning()) )
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ( (expander != null) && (expander.isPending() || expander.isRunning()) )
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand( Intent intent,
							   int flags,
							   int startId )
	{
		if ( intent != null )
		{
			final String action = intent.getAction();

			// onStartCommand runs before the intent is queued, so a cancel reaches the loader and
			// expander while the worker is still busy. The cancel intent is still passed to super,
			// and onHandleIntent ignores it.
			if ( Audio322598_PlaylistManager.ACTION_CANCEL.equals( action ) )
			{
				cancelRequested = true;

				if ( loader != null )
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if ( expander != null )
				{
					expander.cancel();
				}

				// Asks the system to stop the service. onDestroy then repeats the cancellation for
				// any work still pending or running.
				stopSelf();
			}
		}

		return super.onStartCommand( intent,
				flags,
				startId );
	}

	/**
	 * This method is invoked on the worker thread with a request to process. Only one Intent is
	 * processed at a time, but the processing happens on a worker thread that runs independently
	 * from other application logic. So, if this code takes a long time, it will hold up other
	 * requests to the same IntentService, but it will not hold up anything else. When all requests
	 * have been handled, the IntentService stops itself.
	 * 
	 * @param intent The value passed to startService(Intent).
	 */
	@Override
	protected void onHandleIntent( Intent intent )
	{
		if ( intent != null )
		{
			final String action = intent.getAction();

			if ( Audio322598_PlaylistManager.ACTION_LOAD_PLAYLIST.equals( action ) )
			{
				setStatus( PlaylistStatus.LOADING );
				// A null or empty filename skips loading and reports ERROR_LOADING.
				final String filename = intent.getStringExtra( Audio322598_PlaylistManager.EXTRA_FILENAME );
				// Default maximum age: one day.
				final long maxAge = intent.getLongExtra( Audio322598_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
						86400000L );

				Playlist playlist = null;

				if ( (filename != null) && !"".equals( filename ) )
				{
					// First try to load the playlist from a file.
					playlist = loadPlaylist( filename,
							maxAge );

					// Don't go any further if we've been cancelled.
					if ( cancelRequested || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()) )
					{
						// This overrides whatever status loadPlaylist set, so receivers see
						// CANCELLED_LOADING even if the file was read.
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename,
								null );
					}
					else
					{
						// status holds what loadPlaylist last set: STALE, NOT_FOUND or
						// ERROR_LOADING, or still LOADING when the loader failed without throwing.
						if ( playlist == null )
						{
							// Could not load the playlist. Notify the caller.
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction( Audio322598_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
							broadcastIntent.putExtra( Audio322598_PlaylistManager.EXTRA_STATUS,
									status.name() );
							broadcastIntent.putExtra( Audio322598_PlaylistManager.EXTRA_FILENAME,
									filename );
							sendBroadcast( broadcastIntent );
						}
						else if ( playlist != null )
						{
							// Notify the caller.
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction( Audio322598_PlaylistManager.BROADCAST_PLAYLIST_LOADED );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
							// currentPlaylist is set before the broadcast, so receivers can read
							// it through getCurrentPlaylist. Status stays FRESH as loadPlaylist
							// set it.
							currentPlaylist = playlist;
							broadcastIntent.putExtra( Audio322598_PlaylistManager.EXTRA_FILENAME,
									filename );
							sendBroadcast( broadcastIntent );
						}
					}
				}
				else
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename,
							null );
				}
			}
			else if ( Audio322598_PlaylistManager.ACTION_EXPAND_PLAYLIST.equals( action ) )
			{
				setStatus( PlaylistStatus.EXPANDING );

				// Takes a snapshot of the static field, so the expansion keeps one input even if
				// setCurrentPlaylist runs meanwhile.
				final Playlist startingPlaylist = currentPlaylist;
				if ( startingPlaylist != null )
				{
					final String playlistId = startingPlaylist.id;
					// Resource ids default to 0, which has no array, so a missing one ends in
					// ERROR_EXPANDING.
					final int filesResId = intent
							.getIntExtra( Audio322598_PlaylistManager.EXTRA_FILES_RES_ID, 0 );
					final int titlesResId = intent.getIntExtra( Audio322598_PlaylistManager.EXTRA_TITLES_RES_ID,
							0 );
					final int descriptionsResId = intent.getIntExtra(
							Audio322598_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0 );
					final int trackTypesResId = intent.getIntExtra(
							Audio322598_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0 );
					final String filename = intent.getStringExtra( Audio322598_PlaylistManager.EXTRA_FILENAME );
					// A null filename passes the empty-string test. With the flag set, the save is
					// then still attempted, and savePlaylist turns it into ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals( filename ) && intent.getBooleanExtra(
							Audio322598_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false ));

					Playlist newPlaylist = null;

					/* Expand the currently loaded playlist. */

					if ( cancelRequested )
					{
						// Checked before any expansion work, so a cancel received during an
						// earlier request stops this one at once.
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( (String) null,
								startingPlaylist.id );
						return;
					}
					else if ( startingPlaylist != null )
					{
						final Resources resources = getResources();
						// All four resource ids must be non-zero. Otherwise no expander is built,
						// newPlaylist stays null, and the result is ERROR_EXPANDING.
						if ( (resources != null) && (filesResId != 0) && (titlesResId != 0) && (descriptionsResId != 0)
								&& (trackTypesResId != 0) )
						{
							expander = new Playlist.PlaylistExpander( startingPlaylist.id, startingPlaylist.name );
							if ( expander != null )
							{
								final String[] audioUrls = resources.getStringArray( filesResId );
								final String[] audioTitles = resources.getStringArray( titlesResId );
								final String[] audioDescriptions = resources
										.getStringArray( descriptionsResId );
								final String[] audioTypes = resources.getStringArray( trackTypesResId );

								// Expand the playlist.
								expander.description = startingPlaylist.description;
								expander.version = startingPlaylist.version;
								expander.author = startingPlaylist.author;
								expander.lastModified = startingPlaylist.lastModified;

								newPlaylist = expander.expand( audioUrls,
										audioTitles,
										audioDescriptions,
										audioTypes ).build();
							}
						}
					}

					// The cancel check comes first, so a cancel during expansion reports
					// CANCELLED_EXPANDING even if expand returned a playlist.
					if ( (expander != null) && expander.isCancelled() )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( (String) null,
								playlistId );
					}
					else if ( newPlaylist == null )
					{
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( (String) null,
								playlistId );
					}
					else
					{
						// EXPANDED is set before the optional save. After a save that follows the
						// expansion, the persisted status ends as SAVED or ERROR_SAVING, not
						// EXPANDED.
						setStatus( PlaylistStatus.EXPANDED );

						// Notify the caller.
						if ( newPlaylist != null )
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction( Audio322598_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra( Audio322598_PlaylistManager.EXTRA_PLAYLIST_ID,
									newPlaylist.id );
							sendBroadcast( broadcastIntent );
						}

						if ( saveAfterExpanding )
						{
							savePlaylist( newPlaylist,
									filename );
						}
					}
				}
				else
				{
					// With no current playlist, the error broadcast carries neither a filename nor
					// a playlist id.
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( (String) null,
							(String) null );
				}
			}
			else if ( Audio322598_PlaylistManager.ACTION_SAVE_PLAYLIST.equals( action ) )
			{
				// SAVING is set before savePlaylist builds its loader, so an onDestroy during the
				// save leaves that loader alone.
				setStatus( PlaylistStatus.SAVING );

				final String filename = intent.getStringExtra( Audio322598_PlaylistManager.EXTRA_FILENAME );

				savePlaylist( currentPlaylist,
						filename );
			}
			else if ( Audio322598_PlaylistManager.ACTION_CANCEL.equals( action ) )
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Builds a new loader, stored in the field so a cancel can reach it, and reads the file. It
	 * returns the playlist only when the load was not cancelled, did not fail and is fresh.
	 * Cancelled or failed loads return null without changing status.
	 */
	private Playlist loadPlaylist( String filename,
								   long maxAge )
	{
		Playlist playlist = null;

		try
		{
			loader = new Playlist.PlaylistLoader();
			if ( loader != null )
			{
				// The time is read before loading, so the time spent reading the file is not
				// counted in the age.
				final long now = System.currentTimeMillis();
				loader.load( this,
						filename );
				if ( !loader.isCancelled() && !loader.isFailed() )
				{
					// Calculate the age of the loaded playlist and compare with the max allowed age.
					long age = now - loader.timestamp;
					if ( (maxAge > 0) && ((age < 0) || (age > maxAge)) )
					{
						playlist = null;
						setStatus( PlaylistStatus.STALE );
					}
					else
					{
						playlist = loader.createPlaylist( this );
						setStatus( PlaylistStatus.FRESH );
					}
				}
			}
		}
		catch (final FileNotFoundException e)
		{
			setStatus( PlaylistStatus.NOT_FOUND );
		}
		catch (final IOException e)
		{
			e.printStackTrace();
			setStatus( PlaylistStatus.ERROR_LOADING );
		}

		return playlist;
	}

	/**
	 * Wraps the playlist in a new loader, which replaces the field so a cancel targets this save,
	 * and writes it to the file. The result is reported as SAVED or ERROR_SAVING.
	 */
	private void savePlaylist( Playlist playlist,
							   String filename )
	{
		// A null playlist, or a null or empty filename, is rejected before any loader is created.
		if ( (playlist == null) || (filename == null) || "".equals( filename ) )
		{
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename,
					null );
		}
		else
		{
			setStatus( PlaylistStatus.SAVING );

			loader = new Playlist.PlaylistLoader( playlist );
			if ( loader != null )
			{
				try
				{
					loader.save( this,
							filename );

					setStatus( PlaylistStatus.SAVED );

					// Notify the caller.
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction( Audio322598_PlaylistManager.BROADCAST_PLAYLIST_SAVED );
					broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
					broadcastIntent.putExtra( Audio322598_PlaylistManager.EXTRA_FILENAME,
							filename );
					sendBroadcast( broadcastIntent );
				}
				catch (final IOException e)
				{
					e.printStackTrace();
					setStatus( PlaylistStatus.ERROR_SAVING );
					broadcastError( filename,
							null );
				}
			}
		}
	}

	/**
	 * commit writes synchronously on the worker thread, so the stored status is written before the
	 * next step runs.
	 */
	private void setStatus( PlaylistStatus status )
	{
		this.status = status;

		// Save the status in preferences.
		SharedPreferences settings = getSharedPreferences( Audio322598_PlaylistManager.PREFS_NAME,
				Context.MODE_PRIVATE );
		if ( settings != null )
		{
			SharedPreferences.Editor settingsEditor = settings.edit();
			if ( settingsEditor != null )
			{
				settingsEditor.putString( Audio322598_PlaylistManager.PLAYLIST_STATUS, status.name() );
				settingsEditor.commit();
			}
		}
	}

	/**
	 * Every error broadcast carries the status name. The filename and playlist id are added only
	 * when non-null, so receivers must treat them as optional.
	 */
	private void broadcastError( String filename,
								 String playlistId )
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction( Audio322598_PlaylistManager.BROADCAST_ERROR );
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		broadcastIntent.putExtra( Audio322598_PlaylistManager.EXTRA_STATUS,
				status.name() );
		if (filename != null) 
      broadcastIntent.putExtra( Audio322598_PlaylistManager.EXTRA_FILENAME,
              filename );

		if (playlistId != null) 
      broadcastIntent.putExtra( Audio322598_PlaylistManager.EXTRA_PLAYLIST_ID,
              playlistId );

		sendBroadcast( broadcastIntent );
	}
}
