/*
 * Runs playlist jobs one at a time from queued intents. LOAD reads a playlist file through
 * Playlist.PlaylistLoader and checks its age, EXPAND rebuilds the held playlist from four
 * string-array resources through Playlist.PlaylistExpander, and SAVE writes the held playlist to a
 * file. Each step records a PlaylistStatus both in a field and in private shared preferences under
 * "STATUS", so other components can poll progress through the static getStatus and is… helpers
 * without binding. Results go out as broadcasts carrying a filename, status or playlist id. The
 * working playlist sits in one static field that EXPAND and SAVE read, so it must be filled first
 * by a LOAD, an EXPAND or setPlaylist. A CANCEL intent is acted on in onStartCommand, which sets
 * flags and cancels the loader and expander that the job in progress checks.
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
 * As an IntentService, each queued intent reaches onHandleIntent on one worker thread, and the
 * next intent waits until the current one returns.
 */
public class Audio317423_PlaylistManager extends IntentService
{

    /**
     * The status starts as UNKNOWN in memory only, and the preferences are not written until the
     * first setStatus.
     */
    public Audio317423_PlaylistManager()
    {
        super("Audio317423_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Returns null until a load or expand succeeds or setPlaylist is called.
     */
    static Playlist getPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Returns the built playlist only when the file loads and is within the max age. Otherwise it
     * returns null with status STALE, NOT_FOUND or ERROR_LOADING, or with status unchanged when
     * the loader reports cancelled or failed.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        // A new loader replaces the field on every load, so onStartCommand and onDestroy cancel
        // the loader that is running now.
        playlistFile = new Playlist.PlaylistLoader();
        if(playlistFile != null)
        {
            try
            {
                // Age is measured from when the load began. For example, with a max age of 1000
                // and a file timestamp 1500 before the start, the age is 1500 and the status
                // becomes STALE. A max age of 0 skips the check.
                long startMillis = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // A cancelled or failed loader sets no status here, so the caller sees null with
                // the status still LOADING.
                if(!playlistFile.isCancelled() && !playlistFile.isFailed())
                {
                    long ageMillis = startMillis - playlistFile.timestamp;
                    // With a positive max age, a file older than it or dated in the future is stale
                    if(maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                    } else
                    {
                        playlist = playlistFile.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch(FileNotFoundException filenotfoundexception)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException ioexception)
            {
                ioexception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the value that setStatus persists. A missing key gives UNKNOWN, and Enum.valueOf
     * throws if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextwrapper)
    {
        SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.gallavo.naruto.ringtones.offline.Audio317423.PlaylistManager", Context.MODE_PRIVATE);
        PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
        if(sharedpreferences != null && sharedpreferences.contains("STATUS"))
            playliststatus = PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return playliststatus;
    }

    /**
     * Seeds the static playlist that EXPAND and SAVE work on.
     */
    static void setPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast.
     * Success gives SAVED and a PLAYLIST_SAVED broadcast with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if(playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else
        {
            setStatus(PlaylistStatus.SAVING);
            Playlist.PlaylistLoader playlistloader = new Playlist.PlaylistLoader(playlist);
            // Stored in the shared field, but onDestroy leaves a loader alone while the status is
            // SAVING, so a write already under way can finish.
            playlistFile = playlistloader;
            if(playlistloader != null)
                try
                {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction("com.gallavo.naruto.ringtones.offline.Audio317423.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(intent);
                }
                catch(IOException ioexception)
                {
                    ioexception.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
        }
    }

    /**
     * The field update comes first because the broadcasts read the status from the field. commit
     * writes synchronously, so a getStatus call made right after this one sees the new value.
     */
    private void setStatus(PlaylistStatus playliststatus)
    {
        status = playliststatus;
        SharedPreferences sharedpreferences = getSharedPreferences("com.gallavo.naruto.ringtones.offline.Audio317423.PlaylistManager", Context.MODE_PRIVATE);
        if(sharedpreferences != null)
        {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString("STATUS", playliststatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is taken from the field, so callers set the status before calling this. The
     * filename and id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.gallavo.naruto.ringtones.offline.Audio317423.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
            intent.putExtra("com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.FILENAME", filename);
        if(playlistId != null)
            intent.putExtra("com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper contextwrapper)
    {
        return getStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here.
     */
    static boolean isLoading(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as saving too.
     */
    static boolean isSaving(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // Marks the loader cancelled by setting its state directly, except during a save, and
        // cancels an expander that is running or pending.
        if(status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending()))
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if(playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    /**
     * Dispatches on the intent's action. A null intent or an unmatched action does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            String action = intent.getAction();
            if("com.gallavo.naruto.ringtones.offline.Audio317423.PlaylistManager.action.LOAD".equals(action))
            {
                // LOADING is recorded before the filename is checked, so an empty filename moves
                // straight from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.FILENAME");
                // Used when the caller sends no age limit. A zero or negative value turns the age
                // check off.
                long maxAgeMillis = intent.getLongExtra("com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
                if(filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel takes priority over the result. A playlist that was built is
                    // dropped and CANCELLED_LOADING is broadcast if either flag was raised during
                    // the load.
                    if(cancelled || playlistFile != null && playlistFile.isCancelled() || playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else
                    if(playlist != null)
                    {
                        if(playlist != null)
                        {
                            Intent intent2 = new Intent();
                            intent2.setAction("com.gallavo.naruto.ringtones.offline.Audio317423.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is set before the broadcast goes out, so a receiver
                            // that calls getPlaylist gets the new playlist. The status is already
                            // FRESH from loadPlaylist.
                            currentPlaylist = playlist;
                            intent2.putExtra("com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(intent2);
                        }
                    } else
                    {
                        Intent intent1 = new Intent();
                        intent1.setAction("com.gallavo.naruto.ringtones.offline.Audio317423.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intent1.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist, or
                        // LOADING when the loader reported itself cancelled or failed.
                        intent1.putExtra("com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.STATUS", status.name());
                        intent1.putExtra("com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(intent1);
                    }
                }
            } else
            if("com.gallavo.naruto.ringtones.offline.Audio317423.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on a snapshot of the static playlist, so a setPlaylist call during
                // expansion does not change the input.
                Playlist basePlaylist = currentPlaylist;
                if(basePlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else
                {
                    // Kept apart from basePlaylist so the error broadcasts after expansion still
                    // carry the base id.
                    String playlistId = basePlaylist.id;
                    // Resource ids default to 0, which has no array, so a missing one ends in
                    // ERROR_EXPANDING.
                    int filesResId = intent.getIntExtra("com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // Saving happens only if the SAVE_AFTER_EXPANDING extra is true and the
                    // filename is not the empty string. A null filename passes this test and is
                    // then rejected by savePlaylist with ERROR_SAVING.
                    if(!"".equals(filename))
                    {
                        boolean saveRequested = intent.getBooleanExtra("com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                        saveAfterExpanding = false;
                        if(saveRequested)
                            saveAfterExpanding = true;
                    }
                    Playlist expandedPlaylist;
                    Resources resources;
                    // A cancel that arrived before expansion returns early without reading any
                    // resources.
                    if(cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        expandedPlaylist = null;
                        return;
                    } else
                    if(basePlaylist == null)
                    {
                        expandedPlaylist = null;
                    } else
                    {
                        resources = getResources();
                        expandedPlaylist = null;
                        // All four ids must be non-zero. Otherwise expandedPlaylist stays null and
                        // the status becomes ERROR_EXPANDING.
                        if(resources != null && filesResId != 0 && titlesResId != 0 && descriptionsResId != 0 && trackTypesResId != 0)
                        {
                            // The expander is stored in the field so that onStartCommand and
                            // onDestroy can cancel it mid-expansion.
                            playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
                            if(playlistExpander != null)
                            {
                                String files[] = resources.getStringArray(filesResId);
                                String titles[] = resources.getStringArray(titlesResId);
                                String descriptions[] = resources.getStringArray(descriptionsResId);
                                String trackTypes[] = resources.getStringArray(trackTypesResId);
                                // Copies the base playlist's author, description, version and
                                // lastModified, so the expanded playlist keeps that metadata
                                // alongside the new tracks.
                                playlistExpander.author = basePlaylist.author;
                                playlistExpander.description = basePlaylist.description;
                                playlistExpander.version = basePlaylist.version;
                                playlistExpander.lastModified = basePlaylist.lastModified;
                                // The four arrays are passed in this fixed order, and build()
                                // produces the playlist that replaces the base.
                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during expand wins even when a playlist came back, and that
                    // playlist is discarded.
                    if(playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else
                    if(expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        if(expandedPlaylist != null)
                        {
                            Intent intent1 = new Intent();
                            intent1.setAction("com.gallavo.naruto.ringtones.offline.Audio317423.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intent1.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is replaced before the broadcast. This broadcast
                            // carries the new playlist's id, not a filename.
                            currentPlaylist = expandedPlaylist;
                            intent1.putExtra("com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(intent1);
                        }
                        // The save runs on the same worker thread after the EXPANDED broadcast. It
                        // moves the status on to SAVING and then to SAVED or ERROR_SAVING, so
                        // pollers may see EXPANDED only briefly.
                        if(saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filename);
                    } else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else
            if("com.gallavo.naruto.ringtones.offline.Audio317423.PlaylistManager.action.SAVE".equals(action))
            {
                // savePlaylist sets SAVING again or replaces it with ERROR_SAVING when there is no
                // playlist or no filename.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.FILENAME"));
            } else
            {
                // Cancelling is handled in onStartCommand
                "com.gallavo.naruto.ringtones.offline.Audio317423.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }

    /**
     * Runs before the intent is queued, so a CANCEL takes effect while the worker thread is still
     * busy with an earlier intent. stopSelf then ends the service, which leads to onDestroy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null)
        {
            String action = intent.getAction();
            if("com.gallavo.naruto.ringtones.offline.Audio317423.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;
                if(playlistFile != null)
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if(playlistExpander != null)
                    playlistExpander.cancel();
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still passed on to IntentService to be queued.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Static, so the playlist is shared by every instance of the service and is kept after one
     * instance is destroyed, as long as the process lives.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand writes it and the worker thread reads it. Nothing shown
     * resets it, and each new service instance starts with it false.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader from the latest load or save, which is what cancelling acts on.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Mirrors the persisted status for the broadcasts.
     */
    private volatile PlaylistStatus status;
}
