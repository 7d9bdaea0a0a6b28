/*
 * Runs as a started service that downloads files for intents. Each download request is queued on
 * one worker thread, so files arrive one at a time, while a cancel request only marks the URI for
 * the running copy loop to notice. A download writes a .part file, renames it into place and
 * reports the outcome as a broadcast whose action ends in the result name. A counter kept on the
 * main thread stops the service once the queue has drained.
 */
package com.gallavo.naruto.ringtones.offline;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one file at a time, and broadcasts DOWNLOADING, then
 * DOWNLOADED, CANCELLED or ERROR. The CANCEL action stops the download of FROM_URI while it runs.
 * The file is written beside TO_PATH and renamed when whole, so a file at TO_PATH is always complete.
 */
public class FileDownloader extends Service {

    private static final String PREFIX = "com.gallavo.naruto.ringtones.offline.";

    /**
     * Brings the end of each download back to the main thread, where pending is changed.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Written by the main thread and read by the worker, hence synchronized.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Downloads queued but not yet finished; read and written only on the main thread.
     */
    private int pending;
    private int lastStartId;

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        lastStartId = startId;
        final String fromUri = intent.getStringExtra(PREFIX + "extra.FROM_URI");

        if ((PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
            // Only a running download sees this mark; a cancel that arrives after the copy loop
            // has ended stays in the set until the next download request for that URI clears it.
            cancelled.add(fromUri);
        } else {
            // Clearing an old mark first keeps an earlier cancel from stopping this new request.
            cancelled.remove(fromUri);
            pending++;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    download(intent, fromUri);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Stops only when no download waits and no request came since.
                            if (--pending == 0) {
                                stopSelf(lastStartId);
                            }
                        }
                    });
                }
            });
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
    }

    private void download(final Intent intent, final String fromUri) {
        String toPath = intent.getStringExtra(PREFIX + "extra.TO_PATH");
        boolean autoplay = intent.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false);
        File file = new File(toPath);

        // An existing file is reported as downloaded without touching the network unless OVERWRITE
        // is set.
        if (file.exists() && !intent.getBooleanExtra(PREFIX + "extra.OVERWRITE", false)) {
            broadcast("DOWNLOADED", fromUri, toPath, autoplay, null);
            return;
        }

        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }

            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }

            String type = connection.getContentType();
            // Keeps the bare media type in lower case, e.g. "Audio/MPEG; charset=x" becomes
            // "audio/mpeg", so the list's entries must be lower case to match; a missing header
            // gives "".
            type = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(type)) {
                throw new IOException("Unacceptable content type " + type);
            }

            // Sent only after the status and type checks pass, so a rejected request goes straight
            // to ERROR.
            broadcast("DOWNLOADING", fromUri, toPath, autoplay, null);

            int count;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                // remove both tests and clears the mark; the read comes first, so on a cancel the
                // chunk just read is dropped and count keeps its positive value.
                while ((count = in.read(buffer)) != -1 && !cancelled.remove(fromUri)) {
                    out.write(buffer, 0, count);
                }
            }
            // count is -1 only when the stream ended normally, so any other value means the loop
            // stopped on a cancel.
            if (count != -1) {
                part.delete();
                broadcast("CANCELLED", fromUri, toPath, autoplay, null);
                return;
            }

            if (!part.renameTo(file)) {
                throw new IOException("Unable to write " + toPath);
            }
            broadcast("DOWNLOADED", fromUri, toPath, autoplay, null);

        } catch (IOException e) {
            part.delete();
            broadcast("ERROR", fromUri, toPath, autoplay, e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcast(final String result, final String fromUri, final String toPath,
                           final boolean autoplay, final String errorMessage) {
        Intent intent = new Intent(PREFIX + "FileDownloader.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PREFIX + "extra.FROM_URI", fromUri);
        intent.putExtra(PREFIX + "extra.TO_PATH", toPath);
        intent.putExtra(PREFIX + "extra.AUTOPLAY", autoplay);
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", errorMessage);
        sendBroadcast(intent);
    }
}
