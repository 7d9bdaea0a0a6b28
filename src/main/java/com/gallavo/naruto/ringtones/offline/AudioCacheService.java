/*
 * Runs a background service that keeps a map from audio URLs to their cached files and download
 * status. It persists that map by handing it to separate saver and loader services, starts and
 * cancels downloads through a downloader service, and deletes cached files. It follows the
 * progress of each of these through broadcast receivers registered in onCreate and removed in
 * onDestroy. Every status change from the current map is rebroadcast as a STATUS_CHANGE intent and
 * passed to an optional external listener. Switching to another map file saves the current one
 * first and loads the new one only after the save completes, fails or is cancelled.
 */
package com.gallavo.naruto.ringtones.offline;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import com.gallavo.naruto.ringtones.offline.CacheItem.Status;
import com.gallavo.naruto.ringtones.offline.FileDeleter.DeleteCallback;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheSession by delegating each call to the current map in cache; when cache is null
 * (after onDestroy), reads return empty values and writes do nothing.
 */
public class AudioCacheService extends Service implements CacheSession {

    private final Handler handler = new Handler();
    /**
     * External listener set through setListener; called after the STATUS_CHANGE broadcast for each
     * status change of the current map.
     */
    private CacheListener listener;
    /**
     * Name of the map file whose contents are in cache, set only when a LOADED broadcast for
     * loadingFile arrives; empty until then.
     */
    private String loadedFile = "";
    /**
     * File that setItem asked for while another map was loaded; it is loaded once the save of the
     * current map finishes, fails or is cancelled.
     */
    private String pendingFile = "";
    /**
     * Name of the file a loader request is running for, or empty; loader broadcasts naming any
     * other file are ignored.
     */
    private String loadingFile;
    /**
     * Name of the file a save request is running for, or empty; saver broadcasts naming any other
     * file are ignored, and a second save of the same name is not started.
     */
    private String savingFile;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private boolean loading;
    private boolean saving;
    /**
     * Starts with a fresh map, so the service answers queries before any file has been loaded; a
     * LOADED broadcast later replaces it.
     */
    private CacheSession cache = new AudioCacheMap();

    @Override
    public IBinder onBind(final Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // Replaces the map only when it is missing or is the EMPTY instance, so a map already held
        // is kept.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }

        // Forwards every status change of the map both as a broadcast and to the external
        // listener, in that order; the same listener is attached again to each newly loaded map.
        cache.setListener(new CacheListener() {
            @Override
            public void onStatusChange(final String fileUrl, final Status status) {
                broadcastStatus(fileUrl, status);

                if (listener != null) {
                    listener.onStatusChange(fileUrl, status);
                }
            }
        });

        if (downloaderReceiver == null) {
            // Each receiver is registered only while its field is null, so a second onCreate on
            // the same instance does not register it twice; onDestroy unregisters it and sets the
            // field back to null.
            IntentFilter filter = new IntentFilter("com.gallavo.naruto.ringtones.offline.FileDownloader.broadcast.DOWNLOADED");
                         filter.addAction("com.gallavo.naruto.ringtones.offline.FileDownloader.broadcast.DOWNLOADING");
                         filter.addAction("com.gallavo.naruto.ringtones.offline.FileDownloader.broadcast.CANCELLED");
                         filter.addAction("com.gallavo.naruto.ringtones.offline.FileDownloader.broadcast.ERROR");
                         filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.gallavo.naruto.ringtones.offline.AudioCacheSaver.broadcast.SAVED");
                         filter.addAction("com.gallavo.naruto.ringtones.offline.AudioCacheSaver.broadcast.CANCELLED");
                         filter.addAction("com.gallavo.naruto.ringtones.offline.AudioCacheSaver.broadcast.ERROR");
                         filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerReceiver(saverReceiver, filter);
                // Clears the save state on registration so no earlier file name blocks the first
                // saveCache call.
                saving = false;
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.gallavo.naruto.ringtones.offline.AudioCacheLoader.broadcast.LOADED");
                         filter.addAction("com.gallavo.naruto.ringtones.offline.AudioCacheLoader.broadcast.CANCELLED");
                         filter.addAction("com.gallavo.naruto.ringtones.offline.AudioCacheLoader.broadcast.ERROR");
                         filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerReceiver(loaderReceiver, filter);
                // Likewise clears the load state so the first loadCache call is not blocked as a
                // duplicate.
                loading = false;
                loadingFile = "";
            }
        }

    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // The action picks one of the branches below; START and SET_ITEM only get the service
        // running and change nothing.
        final String action = intent.getAction();

        if (action.equals("com.gallavo.naruto.ringtones.offline.AudioCache.action.START")) {
            /* do nothing */

        } else if (action.equals("com.gallavo.naruto.ringtones.offline.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.gallavo.naruto.ringtones.offline.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                // A missing or empty FILENAME extra falls back to the default map file name; the
                // LOAD_CACHE branch uses the same default.
                filename = "com.gallavo.naruto.ringtones.offline_cache.dat";
            }
            saveCache(filename);

        } else if (action.equals("com.gallavo.naruto.ringtones.offline.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.gallavo.naruto.ringtones.offline.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = "com.gallavo.naruto.ringtones.offline_cache.dat";
            }
            loadCache(filename);

        } else if (action.equals("com.gallavo.naruto.ringtones.offline.AudioCache.action.SET_ITEM")) {
            /* do nothing */

        } else if (action.equals("com.gallavo.naruto.ringtones.offline.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.gallavo.naruto.ringtones.offline.extra.FROM_URI");
            // Both flags default to false when the caller leaves them out.
            boolean overwrite = intent.getBooleanExtra("com.gallavo.naruto.ringtones.offline.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.gallavo.naruto.ringtones.offline.extra.AUTOPLAY", false);

            download(fromUri, overwrite, autoplay);

        } else if (action.equals("com.gallavo.naruto.ringtones.offline.AudioCache.action.DELETE")) {
            String file = intent.getStringExtra("com.gallavo.naruto.ringtones.offline.extra.FROM_URI");
            // DELETE takes the URL of the cached file from the FROM_URI extra, the same key
            // DOWNLOAD uses.
            deleteCachedFile(file);

        }

        // START_NOT_STICKY means Android does not recreate the service for this command if the
        // process is killed before it finishes.
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(final Intent intent) {

        // Returning true makes Android call onRebind, not onBind, when clients bind again later.
        return true;
    }

    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {
            // Receivers are removed before the final save, so the saver's completion broadcast for
            // that save is no longer handled here.
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            // Clearing savingFile before saveCache(loadedFile) below means the final save is
            // started even if a save of the same file was still running.
            savingFile = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }

        // Persists the current map under the name it was loaded from; when no file was ever
        // loaded, loadedFile is empty and saveCache starts nothing.
        saveCache(loadedFile);

        if (cache != null) {
            cache.setListener(null);
        }
        // From here on every CacheSession method answers with empty values, and the delete
        // callback changes no map.
        cache = null;
    }

    private void saveCache(final String file) {
        // Starts a save only for a non-empty name, with a map present, and not for the file
        // already being saved; savingFile is reset by the saver receiver on SAVED, CANCELLED or
        // ERROR.
        if (file != null && file.length() > 0 && cache != null && !file.equals(savingFile)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            // The whole map travels inside the intent; the cast requires the current map to be an
            // AudioCacheMap.
            intent.putExtra("com.gallavo.naruto.ringtones.offline.extra.AUDIO_CACHE", (AudioCacheMap)cache);
            intent.putExtra("com.gallavo.naruto.ringtones.offline.extra.FILENAME", file);

            this.saving = true;
            // savingFile is set before startService so the saver's result broadcast can be matched
            // against it.
            this.savingFile = file;

            startService(intent);
        }
    }

    final void loadCache(final String file) {
        // Same guards as saveCache: a repeat request for the file already being loaded starts
        // nothing.
        if (file != null && file.length() > 0 && cache != null && !file.equals(loadingFile)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.gallavo.naruto.ringtones.offline.extra.FILENAME", file);

            this.loading = true;
            this.loadingFile = file;

            startService(intent);

            // The pending file is now being loaded, so it must not be loaded a second time when a
            // save completes.
            if (file.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    @Override
    public final void setListener(final CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public final CacheItem get(final String fileUrl) {
        // With no map, returns CacheItem.empty() instead of null.
        return cache != null ? cache.get(fileUrl) : CacheItem.empty();
    }

    @Override
    public final String getCacheDirectory() {
        return cache != null ? cache.getCacheDirectory() : "";
    }

    public final void setItem(final String file) {
        // An empty name does nothing; a null name throws here.
        if (file.length() > 0) {
            // No map file loaded yet, so there is nothing to save first and the file is loaded
            // right away.
            if (loadedFile == null || loadedFile.length() == 0) {
                loadCache(file);

            } else {
                // A different file is requested: remember it, then save the current map;
                // AudioCacheSaverReceiver.loadingComplete loads it once the save ends. For
                // example, with "a.dat" loaded, setItem("b.dat") saves "a.dat", and the SAVED
                // broadcast for "a.dat" starts loading "b.dat".
                if (!file.equals(loadedFile)) {
                    this.pendingFile = file;
                    saveCache(loadedFile);

                } else {
                    // Asking for the file already loaded cancels any earlier pending switch.
                    this.pendingFile = "";
                }
            }
        }
    }

    @Override
    public final void setProgress(final String fileUrl, final int progress) {
        // The setters below only forward to the current map and do nothing once it is gone.
        if (cache != null) {
            cache.setProgress(fileUrl, progress);
        }
    }

    @Override
    public final void setProgress(final String fileUrl, final int progress, final Status status) {
        if (cache != null) {
            cache.setProgress(fileUrl, progress, status);
        }
    }

    @Override
    public final void setStatus(final String fileUrl, final Status status) {
        if (cache != null) {
            cache.setStatus(fileUrl, status);
        }
    }

    @Override
    public final void setPath(final String fileUrl, final String file) {
        if (cache != null) {
            cache.setPath(fileUrl, file);
        }
    }

    @Override
    public final void setComplete(final String fileUrl, final boolean complete) {
        if (cache != null) {
            cache.setComplete(fileUrl, complete);
        }
    }

    @Override
    public final boolean contains(final String fileUrl) {
        // The queries below return false, NONE or "" once the map is gone.
        return cache != null ? cache.contains(fileUrl) : false;
    }

    @Override
    public final boolean isCached(final String fileUrl) {
        return cache != null ? cache.isCached(fileUrl) : false;
    }

    @Override
    public final Status getStatus(final String fileUrl) {
        return cache != null ? cache.getStatus(fileUrl) : Status.NONE;
    }

    @Override
    public final String getPath(final String fileUrl) {
        return cache != null ? cache.getPath(fileUrl) : "";
    }

    @Override
    public final String getName(final String fileUrl) {
        return cache != null ? cache.getName(fileUrl) : "";
    }

    @Override
    public final String generatePath(final String fileUrl) {
        return cache != null ? cache.generatePath(fileUrl) : "";
    }

    /**
     * Returns true when the file was found on disk or a download was started, and false for a
     * missing map, an empty URL or unavailable storage; the download result arrives later through
     * FileDownloaderReceiver.
     */
    public final boolean download(final String fromUri, final boolean overwrite, final boolean autoplay) {

        if (cache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }

        /* Check if the requested file is already downloaded, if not, then
         * download it.
         */

        String savePath;

        // With overwrite set, the cache check is skipped and the file is always downloaded again.
        if (!overwrite && isCached(fromUri)) {
            /* File in cache, get its path and make sure it exists */
            savePath = getPath(fromUri);

            File downloadedFile = new File(savePath);

            // An entry marked cached whose file no longer exists falls through and is downloaded
            // again.
            if (downloadedFile.exists()) {
                /* File already downloaded, mark it as ready and return */
                setStatus(fromUri, Status.READY);

                Intent intent = new Intent();
                intent.setAction("com.gallavo.naruto.ringtones.offline.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.gallavo.naruto.ringtones.offline.extra.FROM_URI", fromUri);
                intent.putExtra("com.gallavo.naruto.ringtones.offline.extra.TO_PATH", savePath);
                intent.putExtra("com.gallavo.naruto.ringtones.offline.extra.AUTOPLAY", autoplay);

                sendBroadcast(intent);

                return true;
            }
        }

        if (CachePolicy.isStorageAvailable()) {
            // QUEUED is set first, so listeners see the request before the downloader reports
            // anything.
            setStatus(fromUri, Status.QUEUED);

            // Creates the cache directory and any missing parents; the result of mkdirs is not
            // checked.
            File f = new File(getCacheDirectory());
            f.mkdirs();

            // A new path is generated on every download and stored in the map, so the entry points
            // at the file the downloader writes.
            savePath = generatePath(fromUri);
            setPath(fromUri, savePath);

            /* Download it */
            Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
            intent.putExtra("com.gallavo.naruto.ringtones.offline.extra.FROM_URI", fromUri);
            // TO_PATH is read back from the map rather than taken from savePath, so the downloader
            // gets what the map now holds.
            intent.putExtra("com.gallavo.naruto.ringtones.offline.extra.TO_PATH", getPath(fromUri));
            intent.putExtra("com.gallavo.naruto.ringtones.offline.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.gallavo.naruto.ringtones.offline.extra.AUTOPLAY", autoplay);
            intent.putExtra("com.gallavo.naruto.ringtones.offline.extra.OVERWRITE", false);

            ArrayList<String> badMime = new ArrayList<String>();
            badMime.add("text/html");

            intent.putStringArrayListExtra("com.gallavo.naruto.ringtones.offline.extra.UNACCEPTABLE_MIME_TYPES", badMime);

            startService(intent);
            return true;

        }

        // Reached only when storage is unavailable, after a cached file was not found on disk.
        return false;
    }

    public final void cancelDownload(final String fromUri) {
        if (cache == null || fromUri == null || fromUri.length() <= 0) {
            return;
        }

        // The status decides whether a cancel request is sent; the map itself is not changed here.
        Status status = getStatus(fromUri);

        // Only DOWNLOADING sends a cancel to the downloader; QUEUED and every other status return
        // without sending anything.
        if (status != Status.QUEUED) {

            /* Only a running download needs to be cancelled */
            if (status == Status.DOWNLOADING) {
                Intent intent = new Intent(
                        "com.gallavo.naruto.ringtones.offline.FileDownloader.action.CANCEL",
                        null,
                        getApplicationContext(),
                        FileDownloader.class);

                intent.putExtra("com.gallavo.naruto.ringtones.offline.extra.FROM_URI", fromUri);

                startService(intent);
            }

        }
    }

    /**
     * Returns false when the request is invalid, storage is unavailable or the URL is not cached,
     * and true when it was handled: an empty path, a file already gone, or a deletion started
     * whose outcome is broadcast later.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        if (cache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }

        if (!CachePolicy.isStorageAvailable()) {
            return false;
        }

        if (!isCached(fromUri)) {
            return false;
        }

        final String toPath = getPath(fromUri);

        // A cached entry with no path has no file to remove, so this counts as done and the map is
        // left unchanged.
        if (toPath == null || toPath.length() <= 0) {
            return true;
        }

        final File file = new File(toPath);

        // The entry says cached but the file is missing, so the map is marked not complete and
        // READY without deleting anything.
        if (!file.exists()) {
            /* file might have already been deleted before - need to sync
             * up the media cache because isCached(uri) returned true
             */
            cache.setComplete(fromUri, false);
            cache.setStatus(fromUri, Status.READY);
            return true;
        }

        // The callback runs after deletion and updates whichever map is current at that time,
        // none once the service is destroyed.
        FileDeleter deleter = new FileDeleter(new DeleteCallback() {
            @Override
            public void onResult(final boolean success) {
                // On success the entry is marked not complete and READY, then DELETED is
                // broadcast; on failure only an ERROR broadcast carrying the path goes out and the
                // map is unchanged.
                if (success) {
                    setComplete(fromUri, false);
                    setStatus(fromUri, Status.READY);

                    broadcastDeleted(fromUri, toPath);
                } else {
                    broadcastDeleteError(
                            fromUri,
                            getString(R.string.unable_to_delete_file, toPath));
                }

            }
        });

        // The deletion runs in the deleter; this method returns before the callback runs.
        deleter.execute(toPath);

        return true;
    }

    final void broadcastStatus(final String file, final Status status) {
        Intent intent = new Intent();
        intent.setAction("com.gallavo.naruto.ringtones.offline.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum name, so receivers must turn it back with Status.valueOf.
        intent.putExtra("com.gallavo.naruto.ringtones.offline.extra.STATUS", status.name());
        intent.putExtra("com.gallavo.naruto.ringtones.offline.extra.FILE", file);

        sendBroadcast(intent);
    }

    final void broadcastDeleted(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.gallavo.naruto.ringtones.offline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.gallavo.naruto.ringtones.offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.gallavo.naruto.ringtones.offline.extra.TO_PATH", toPath);

        sendBroadcast(intent);
    }

    final void broadcastDeleteError(final String fromUri, final String message) {

        Intent intent = new Intent();
        intent.setAction("com.gallavo.naruto.ringtones.offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.gallavo.naruto.ringtones.offline.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.gallavo.naruto.ringtones.offline.extra.FILE", fromUri);

        sendBroadcast(intent);
    }

    /**
     * Sends the ERROR action with an empty FILE and no ERROR_MESSAGE, the form used when a save,
     * load or download fails without a message.
     */
    final void broadcastError() {

        Intent intent = new Intent();
        intent.setAction("com.gallavo.naruto.ringtones.offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.gallavo.naruto.ringtones.offline.extra.FILE", "");

        sendBroadcast(intent);
    }

    /**
     * Used for both save and load cancellations; the map file name goes in FILENAME.
     */
    final void broadcastCancelled(final String file) {
        Intent intent = new Intent();
        intent.setAction("com.gallavo.naruto.ringtones.offline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.gallavo.naruto.ringtones.offline.extra.FILENAME", file);

        sendBroadcast(intent);
    }

    /**
     * Handles the saver's results for the file in savingFile; every outcome then lets a pending
     * file load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if ("com.gallavo.naruto.ringtones.offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra("com.gallavo.naruto.ringtones.offline.extra.FILENAME");

                // Broadcasts for any other file name, or with no name, are ignored.
                if (file != null && file.equals(savingFile)) {
                    // broadcastSaved clears the save state itself, so this branch does not reset
                    // saving and savingFile as the other two do.
                    broadcastSaved();

                    loadingComplete(file, true);
                }
            } else if ("com.gallavo.naruto.ringtones.offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.gallavo.naruto.ringtones.offline.extra.FILENAME");

                if (file != null && file.equals(savingFile)) {
                    broadcastCancelled(file);

                    // The save state is cleared before loadingComplete, so a later save of the
                    // same file is not blocked.
                    saving = false;
                    savingFile = "";

                    loadingComplete(file, false);
                }
            } else if ("com.gallavo.naruto.ringtones.offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.gallavo.naruto.ringtones.offline.extra.FILENAME");

                if (file != null && file.equals(savingFile)) {
                    broadcastError();

                    saving = false;
                    savingFile = "";

                    loadingComplete(file, false);
                }
            }
        }

        final void broadcastSaved() {
            Intent intent = new Intent();
            intent.setAction("com.gallavo.naruto.ringtones.offline.AudioCache.broadcast.SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Reads savingFile before the reset below; swapping the two steps would send an empty
            // FILENAME.
            intent.putExtra("com.gallavo.naruto.ringtones.offline.extra.FILENAME", savingFile);

            sendBroadcast(intent);

            saving = false;
            savingFile = "";
        }

        /* Saving finished or was interrupted, load the file that was waiting for it */
        final void loadingComplete(final String file, final boolean complete) {
            // Runs whether the save succeeded or not, so a switch requested by setItem still
            // happens; pendingFile is cleared afterwards so it loads only once.
            if (pendingFile != null && pendingFile.length() > 0) {
                loadCache(pendingFile);
                pendingFile = "";
            }
        }
    }

    /**
     * Handles the loader's results for the file in loadingFile; only LOADED replaces the map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.gallavo.naruto.ringtones.offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("com.gallavo.naruto.ringtones.offline.extra.FILENAME");

                // Results for a file other than the one being loaded are ignored, so a late
                // broadcast cannot replace the map.
                if (file != null && file.equals(loadingFile)) {
                    loadedFile = file;
                    // The map carried by the broadcast becomes the current map, and loadedFile
                    // names it for later saves.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.gallavo.naruto.ringtones.offline.extra.AUDIO_CACHE");

                    if (file.equals(pendingFile)) {
                        /* The pending file is the one just loaded */
                        pendingFile = "";
                    }

                    // The new map gets the same forwarding listener as the one set in onCreate, so
                    // its status changes reach broadcasts and the external listener.
                    cache.setListener(new CacheListener() {
                        @Override
                        public void onStatusChange(final String fileUrl, final Status status) {
                            broadcastStatus(fileUrl, status);

                            if (listener != null) {
                                listener.onStatusChange(fileUrl, status);
                            }
                        }
                    });

                    broadcastLoaded();

                    // The load state is cleared only after broadcastLoaded, which reads loadedFile
                    // rather than loadingFile.
                    loading = false;
                    loadingFile = "";
                }
            } else if ("com.gallavo.naruto.ringtones.offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.gallavo.naruto.ringtones.offline.extra.FILENAME");

                // On cancel or error the previous map and loadedFile stay in use; only the load
                // state is cleared.
                if (file != null && file.equals(loadingFile)) {
                    broadcastCancelled(file);

                    loading = false;
                    loadingFile = "";
                }
            } else if ("com.gallavo.naruto.ringtones.offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.gallavo.naruto.ringtones.offline.extra.FILENAME");

                if (file != null && file.equals(loadingFile)) {
                    broadcastError();

                    loading = false;
                    loadingFile = "";
                }
            }
        }

        /**
         * Announces the new map under loadedFile, which the LOADED branch set just before calling
         * this.
         */
        final void broadcastLoaded() {
            Intent intent = new Intent();
            intent.setAction("com.gallavo.naruto.ringtones.offline.AudioCache.broadcast.LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.gallavo.naruto.ringtones.offline.extra.FILENAME", loadedFile);

            sendBroadcast(intent);
        }
    }

    /* Handle File Downloader */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * Each downloader broadcast is matched by action; an empty URL or a URL missing from the
         * current map returns without changing anything.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.gallavo.naruto.ringtones.offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.gallavo.naruto.ringtones.offline.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }

                // Only URLs already in the map are updated, so downloads started for entries
                // absent from the current map are ignored.
                if (!cache.contains(fromUri)) {
                    return;
                }

                String toPath = intent.getStringExtra("com.gallavo.naruto.ringtones.offline.extra.TO_PATH");

                cache.setStatus(fromUri, Status.DOWNLOADING);

                broadcastDownloading(fromUri, toPath);
            }

            // A separate if, not an else: an action matches at most one of these branches, so the
            // result is the same.
            if ("com.gallavo.naruto.ringtones.offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.gallavo.naruto.ringtones.offline.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }

                if (!cache.contains(fromUri)) {
                    return;
                }

                String toPath = intent.getStringExtra("com.gallavo.naruto.ringtones.offline.extra.TO_PATH");

                // Marks the entry complete before setting DOWNLOADED, so listeners told of the
                // status change find the entry already complete.
                cache.setComplete(fromUri, true);
                cache.setStatus(fromUri, Status.DOWNLOADED);

                boolean autoplay = intent.getBooleanExtra("com.gallavo.naruto.ringtones.offline.extra.AUTOPLAY", false);

                broadcastDownloaded(fromUri, toPath, autoplay);

            } else if ("com.gallavo.naruto.ringtones.offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.gallavo.naruto.ringtones.offline.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }

                if (!cache.contains(fromUri)) {
                    return;
                }

                // A cancelled download only changes the status; no broadcast of its own is sent
                // here.
                cache.setStatus(fromUri, Status.CANCELLED);

            } else if ("com.gallavo.naruto.ringtones.offline.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.gallavo.naruto.ringtones.offline.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }

                if (!cache.contains(fromUri)) {
                    return;
                }

                cache.setStatus(fromUri, Status.ERROR);

                final String errorMessage =
                        intent.getStringExtra("com.gallavo.naruto.ringtones.offline.extra.ERROR_MESSAGE");

                // With a message, the ERROR broadcast names the URL and carries the message;
                // without one, it carries an empty FILE and no message.
                if (errorMessage != null && errorMessage.length() > 0) {
                    broadcastDownloadError(fromUri, errorMessage);
                } else {
                    broadcastError();
                }
            }
        }

        /**
         * Repeats the downloader's result under this service's own DOWNLOADED action, keeping
         * AUTOPLAY so a receiver can decide whether to start playback.
         */
        final void broadcastDownloaded(final String fromUri, final String toPath, final boolean autoplay) {

            Intent intent = new Intent();
            intent.setAction("com.gallavo.naruto.ringtones.offline.AudioCache.broadcast.DOWNLOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.gallavo.naruto.ringtones.offline.extra.FROM_URI", fromUri);
            intent.putExtra("com.gallavo.naruto.ringtones.offline.extra.TO_PATH", toPath);
            intent.putExtra("com.gallavo.naruto.ringtones.offline.extra.AUTOPLAY", autoplay);

            sendBroadcast(intent);
        }

        final void broadcastDownloading(final String fromUri, final String toPath) {
            Intent intent = new Intent();
            intent.setAction("com.gallavo.naruto.ringtones.offline.AudioCache.broadcast.DOWNLOADING");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.gallavo.naruto.ringtones.offline.extra.FROM_URI", fromUri);
            intent.putExtra("com.gallavo.naruto.ringtones.offline.extra.TO_PATH", toPath);

            sendBroadcast(intent);
        }

        /**
         * Uses the same ERROR action and extras as broadcastDeleteError, so a receiver tells
         * download and delete errors apart only by the message.
         */
        final void broadcastDownloadError(final String fromUri, final String message) {

            Intent intent = new Intent();
            intent.setAction("com.gallavo.naruto.ringtones.offline.AudioCache.broadcast.ERROR");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.gallavo.naruto.ringtones.offline.extra.ERROR_MESSAGE", message);
            intent.putExtra("com.gallavo.naruto.ringtones.offline.extra.FILE", fromUri);

            sendBroadcast(intent);

        }
    }

}
