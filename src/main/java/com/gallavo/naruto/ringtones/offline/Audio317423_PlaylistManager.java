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
 * Runs LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread and reports
 * each outcome by broadcast. Status is also kept in shared preferences, so other components can
 * read it through the static getters without binding.
 */
public class Audio317423_PlaylistManager extends IntentService
{

    public Audio317423_PlaylistManager()
    {
        super("Audio317423_PlaylistManager");
        // Starts as UNKNOWN so status is never null when broadcastError reads it.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * The playlist is held statically, so it outlives this service and is shared by every caller
     * in the process.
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
    private Playlist loadPlaylist(String s, long l)
    {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if(playlistFile != null)
        {
            try
            {
                long l1 = System.currentTimeMillis();
                playlistFile.load(this, s);
                if(!playlistFile.isCancelled() && !playlistFile.isFailed())
                {
                    // Age is measured from the time before loading began. With the default max age
                    // of 86,400,000 ms (24 h), a file modified 25 h earlier gives 90,000,000 and
                    // is stale. A max age of zero or less turns the check off.
                    long l2 = l1 - playlistFile.timestamp;
                    // With a positive max age, a file older than it or dated in the future is stale
                    if(l > 0L && (l2 < 0L || l2 > l))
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
     * Reads the status stored by setStatus; UNKNOWN when nothing has been stored yet. valueOf
     * throws IllegalArgumentException if the stored name matches no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextwrapper)
    {
        SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.gallavo.naruto.ringtones.offline.Audio317423.PlaylistManager", Context.MODE_PRIVATE);
        PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
        if(sharedpreferences != null && sharedpreferences.contains("STATUS"))
            playliststatus = PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return playliststatus;
    }

    static void setPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING. A successful
     * save broadcasts PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String s)
    {
        if(playlist == null || s == null || "".equals(s))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(s, null);
        } else
        {
            setStatus(PlaylistStatus.SAVING);
            Playlist.PlaylistLoader playlistloader = new Playlist.PlaylistLoader(playlist);
            playlistFile = playlistloader;
            if(playlistloader != null)
                try
                {
                    playlistFile.save(this, s);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction("com.gallavo.naruto.ringtones.offline.Audio317423.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.FILENAME", s);
                    sendBroadcast(intent);
                }
                catch(IOException ioexception)
                {
                    ioexception.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(s, null);
                }
        }
    }

    /**
     * The field is set first because broadcastError reads it. commit writes synchronously, so
     * getStatus from another component sees the new value once this returns.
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
     * Callers must set the status first, since the broadcast carries the current status name.
     * Filename and playlist id are added only when non-null.
     */
    private void broadcastError(String s, String s1)
    {
        Intent intent = new Intent();
        intent.setAction("com.gallavo.naruto.ringtones.offline.Audio317423.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.STATUS", status.name());
        if(s != null)
            intent.putExtra("com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.FILENAME", s);
        if(s1 != null)
            intent.putExtra("com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.PLAYLIST_ID", s1);
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper contextwrapper)
    {
        return getStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as both loading and saving.
     */
    static boolean isLoading(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
    }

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
        // A running or pending loader is marked cancelled unless a save is in progress; an active
        // expander is always cancelled.
        if(status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending()))
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if(playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            String s = intent.getAction();
            if("com.gallavo.naruto.ringtones.offline.Audio317423.PlaylistManager.action.LOAD".equals(s))
            {
                setStatus(PlaylistStatus.LOADING);
                String s1 = intent.getStringExtra("com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.FILENAME");
                // The default max age 0x5265c00 is 86,400,000 ms, one day.
                long l = intent.getLongExtra("com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
                if(s1 == null || "".equals(s1))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(s1, null);
                } else
                {
                    Playlist playlist = loadPlaylist(s1, l);
                    // Cancellation is checked before the result, so a playlist loaded just as
                    // CANCEL arrived is discarded.
                    if(cancelled || playlistFile != null && playlistFile.isCancelled() || playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(s1, null);
                    } else
                    if(playlist != null)
                    {
                        if(playlist != null)
                        {
                            Intent intent2 = new Intent();
                            intent2.setAction("com.gallavo.naruto.ringtones.offline.Audio317423.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            intent2.putExtra("com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.FILENAME", s1);
                            sendBroadcast(intent2);
                        }
                    } else
                    {
                        // The status extra tells receivers why nothing was loaded, for example
                        // STALE or NOT_FOUND.
                        Intent intent1 = new Intent();
                        intent1.setAction("com.gallavo.naruto.ringtones.offline.Audio317423.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intent1.addCategory(Intent.CATEGORY_DEFAULT);
                        intent1.putExtra("com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.STATUS", status.name());
                        intent1.putExtra("com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.FILENAME", s1);
                        sendBroadcast(intent1);
                    }
                }
            } else
            if("com.gallavo.naruto.ringtones.offline.Audio317423.PlaylistManager.action.EXPAND".equals(s))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist1 = currentPlaylist;
                if(playlist1 == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else
                {
                    String s2 = playlist1.id;
                    // Resource ids default to 0, which has no array, so a missing one ends in
                    // ERROR_EXPANDING.
                    int i = intent.getIntExtra("com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.FILES_RES_ID", 0);
                    int j = intent.getIntExtra("com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int k = intent.getIntExtra("com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int l1 = intent.getIntExtra("com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String s3 = intent.getStringExtra("com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.FILENAME");
                    boolean flag = false;
                    // Saving after expansion needs SAVE_AFTER_EXPANDING and a filename that is not
                    // empty. A null filename still passes here, and savePlaylist then reports
                    // ERROR_SAVING.
                    if(!"".equals(s3))
                    {
                        boolean flag1 = intent.getBooleanExtra("com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                        flag = false;
                        if(flag1)
                            flag = true;
                    }
                    Playlist playlist2;
                    Resources resources;
                    if(cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist1.id);
                        playlist2 = null;
                        return;
                    } else
                    if(playlist1 == null)
                    {
                        playlist2 = null;
                    } else
                    {
                        resources = getResources();
                        playlist2 = null;
                        if(resources != null && i != 0 && j != 0 && k != 0 && l1 != 0)
                        {
                            playlistExpander = new Playlist.PlaylistExpander(playlist1.id, playlist1.name);
                            if(playlistExpander != null)
                            {
                                String as[] = resources.getStringArray(i);
                                String as2[] = resources.getStringArray(j);
                                String as3[] = resources.getStringArray(k);
                                String as4[] = resources.getStringArray(l1);
                                // The expanded playlist keeps the owner, description, version and
                                // creation time of the current one.
                                playlistExpander.author = playlist1.author;
                                playlistExpander.description = playlist1.description;
                                playlistExpander.version = playlist1.version;
                                playlistExpander.lastModified = playlist1.lastModified;
                                playlist2 = playlistExpander.expand(as, as2, as3, as4).build();
                            }
                        }
                    }
                    // An expander cancelled mid-run wins over any playlist it returned.
                    if(playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, s2);
                    } else
                    if(playlist2 != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        if(playlist2 != null)
                        {
                            Intent intent1 = new Intent();
                            intent1.setAction("com.gallavo.naruto.ringtones.offline.Audio317423.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intent1.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast, so receivers
                            // can fetch the new one through getPlaylist.
                            currentPlaylist = playlist2;
                            intent1.putExtra("com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.PLAYLIST_ID", playlist2.id);
                            sendBroadcast(intent1);
                        }
                        if(flag)
                            savePlaylist(playlist2, s3);
                    } else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, s2);
                    }
                }
            } else
            if("com.gallavo.naruto.ringtones.offline.Audio317423.PlaylistManager.action.SAVE".equals(s))
            {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.FILENAME"));
            } else
            {
                // Cancelling is handled in onStartCommand
                "com.gallavo.naruto.ringtones.offline.Audio317423.PlaylistManager.action.CANCEL".equals(s);
            }
        }
    }

    /**
     * CANCEL is handled here on the main thread because onHandleIntent would only see it after the
     * running request finishes. The cancelled flag stays set for the life of this instance. The
     * intent is still passed to super and queued, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int i, int j)
    {
        if(intent != null)
        {
            String s = intent.getAction();
            if("com.gallavo.naruto.ringtones.offline.Audio317423.PlaylistManager.action.CANCEL".equals(s))
            {
                cancelled = true;
                if(playlistFile != null)
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if(playlistExpander != null)
                    playlistExpander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, i, j);
    }

    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status;
}
