/*
 * Loads, expands and saves a playlist on an IntentService worker thread, one queued intent at a
 * time, and reports each outcome with a broadcast. LOAD reads a file into the static current
 * playlist and rejects it when too old. EXPAND rebuilds the current playlist from four resource
 * string arrays and can then save it. SAVE writes the current playlist to a file. Each step writes
 * its status to SharedPreferences so the static getters can read progress from any context. CANCEL
 * is handled in onStartCommand, on the main thread, so it can stop work that is already running.
 */
package com.gallavo.naruto.ringtones.offline;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio317421_PlaylistManager extends IntentService {
    public Audio317421_PlaylistManager() {
        super("Audio317421_PlaylistManager");
    }

    /**
     * The playlist is static, so it outlives each service instance; EXPAND and SAVE work on
     * whatever LOAD or a caller stored last.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private static Playlist currentPlaylist = null;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     * Nothing clears it, so any LOAD or EXPAND handled later by the same instance ends as
     * cancelled.
     */
    private volatile boolean cancelled;

    /**
     * An in-memory copy of the persisted status, read when building broadcast extras.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Kept in fields so onStartCommand and onDestroy can cancel the loader and expander while
     * onHandleIntent is using them.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Reads only the name that setStatus stored. A missing key or missing preferences give
     * UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper contextwrapper) {
        PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.gallavo.naruto.ringtones.offline.Audio317421.PlaylistManager", MODE_PRIVATE);
        if (sharedpreferences != null && sharedpreferences.contains("STATUS"))
            playliststatus = PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return playliststatus;
    }

    static boolean isExpanding(ContextWrapper contextwrapper) {
        return getStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextwrapper) {
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        // EXPANDING counts as loading here and also as saving in isSaving.
        return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextwrapper) {
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
    }

    /**
     * The ERROR broadcast carries the current status, so receivers can tell which step failed.
     * Filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.gallavo.naruto.ringtones.offline.Audio317421.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null)
            broadcast.putExtra("com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) {
            broadcast.putExtra("com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcast);
    }

    /**
     * Returns a playlist only when the load ends FRESH; otherwise the outcome is left in status.
     * If the loader ends cancelled or failed without throwing, null comes back and status is still
     * LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long startTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example: with maxAge 86400000 and a timestamp 90000000 ms before startTime,
                    // age exceeds maxAge and the result is STALE. A maxAge of zero or less turns
                    // the check off.
                    long age = startTime - loader.timestamp;
                    // with a positive maximum age, files older than it or dated in the future are stale
                    if (maxAge > 0L && (age < 0L || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader that is currently saving is not marked cancelled, so a write in progress can
        // finish.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
            boolean busy = expander.isRunning() || expander.isPending();
            if (busy) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.gallavo.naruto.ringtones.offline.Audio317421.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.FILENAME");
                // Files older than 86400000 ms (24 hours) are stale unless the intent gives
                // another limit.
                long maxAge = intent.getLongExtra("com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A missing or empty filename ends as ERROR_LOADING without touching the loader.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Any of the three cancel signals routes to CANCELLED_LOADING, including an
                    // expander left cancelled by an earlier EXPAND in this instance.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.gallavo.naruto.ringtones.offline.Audio317421.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced before the broadcast goes out,
                                // so receivers calling getCurrentPlaylist see the new one.
                                currentPlaylist = playlist;
                                broadcast.putExtra("com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcast);
                            }
                        } else {
                            // The status extra tells why nothing loaded: STALE, NOT_FOUND,
                            // ERROR_LOADING, or LOADING when the loader failed without an
                            // exception.
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.gallavo.naruto.ringtones.offline.Audio317421.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.gallavo.naruto.ringtones.offline.Audio317421.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The snapshot keeps one playlist for the whole expansion, even if
                // setCurrentPlaylist runs meanwhile.
                Playlist currentPlaylistLocal = currentPlaylist;
                int resFiles = 0;
                int resTitles = 0;
                int resDesc = 0;
                int resTypes = 0;
                String filename = null;
                boolean saveAfterExpand = false;
                if (currentPlaylistLocal != null) {
                    String playlistId = currentPlaylistLocal.id;
                    resFiles = intent.getIntExtra("com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.FILES_RES_ID", 0);
                    resTitles = intent.getIntExtra("com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.TITLES_RES_ID", 0);
                    resDesc = intent.getIntExtra("com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    resTypes = intent.getIntExtra("com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.FILENAME");
                    // A null filename also passes this test, so saving can be requested.
                    // savePlaylist then rejects the null name and reports ERROR_SAVING.
                    if ( ! "".equals(filename)) {
                        saveAfterExpand = intent.getBooleanExtra("com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    Playlist playlist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistLocal.id);
                        return;
                    } else if (currentPlaylistLocal != null) {
                        Resources resources = getResources();
                        // A resource id that was not supplied is 0, which has no array; the
                        // expansion is then reported as ERROR_EXPANDING.
                        if (resources != null && resFiles != 0 && resTitles != 0 && resDesc != 0 && resTypes != 0) {
                            // The expander starts from the current id and name, with the remaining
                            // metadata copied over before expand is called.
                            expander = new Playlist.PlaylistExpander(currentPlaylistLocal.id, currentPlaylistLocal.name);
                            if (expander != null) {
                                String[] filesStrings = resources.getStringArray(resFiles);
                                String[] titlesStrings = resources.getStringArray(resTitles);
                                String[] descriptionsStrings = resources.getStringArray(resDesc);
                                String[] typesStrings = resources.getStringArray(resTypes);
                                Playlist.PlaylistExpander expanderLocal = expander;
                                expanderLocal.description = currentPlaylistLocal.description;
                                expanderLocal.version = currentPlaylistLocal.version;
                                expanderLocal.author = currentPlaylistLocal.author;
                                expanderLocal.lastModified = currentPlaylistLocal.lastModified;
                                playlist = expanderLocal.expand(filesStrings, titlesStrings, descriptionsStrings, typesStrings).build();
                            }
                        }
                    }
                    // Cancellation is checked before success, so a playlist built just before
                    // cancel is dropped and reported as CANCELLED_EXPANDING.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.gallavo.naruto.ringtones.offline.Audio317421.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(broadcast);
                        }
                        // Saving runs only after the EXPANDED broadcast, and moves status on to
                        // SAVED or ERROR_SAVING.
                        if (saveAfterExpand) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is no id to report, so the error broadcast
                    // carries neither extra.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if ("com.gallavo.naruto.ringtones.offline.Audio317421.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // With no current playlist, or no filename, this ends as ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.FILENAME"));
            } else {
                "com.gallavo.naruto.ringtones.offline.Audio317421.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }

    /**
     * The intent is still queued afterwards; once onHandleIntent reaches it, a CANCEL does nothing
     * there. stopSelf lets the service be destroyed, and onDestroy cancels whatever is still busy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // a cancel request stops the running work at once instead of waiting in the queue
        if (intent != null && "com.gallavo.naruto.ringtones.offline.Audio317421.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }


        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Replaces the loader field with one that wraps the playlist, so later cancel checks apply to
     * the save. Null or empty arguments, or an IOException, end as ERROR_SAVING with an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction("com.gallavo.naruto.ringtones.offline.Audio317421.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcast);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so getStatus called from another component sees the new value
     * as soon as this returns.
     */
    private void setStatus(PlaylistStatus playliststatus) {
        status = playliststatus;
        SharedPreferences sharedpreferences = getSharedPreferences("com.gallavo.naruto.ringtones.offline.Audio317421.PlaylistManager", MODE_PRIVATE);
        if (sharedpreferences != null) {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", playliststatus.name());
                editor.commit();
            }
        }
    }
}
