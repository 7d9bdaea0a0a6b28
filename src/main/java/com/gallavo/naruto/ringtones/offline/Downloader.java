/*
 * Fetches a stream server's status page in the background and parses its one comma-separated line
 * into a DownloadResult. The page address is built from the stream URL, the page's lines are
 * joined, markup is stripped, and the first six fields are read as integers. A failure is reported
 * through onError with a code and then, like a success, ends in onResult, which gets the empty
 * result.
 */
package com.gallavo.naruto.ringtones.offline;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its SHOUTcast server: the page /7.html on the stream's host
 * and port holds one line "current,status,peak,max,unique,bitrate,song title".
 */
final class Downloader extends TrackInfoLoader<String, DownloadResult> {

    /** onError comes from the background thread, onResult on the main thread after it. */
    interface DownloadListener {
        void onResult(DownloadResult result);

        /** code -1: the page could not be fetched; -3: the answer is not a status line. */
        void onError(String url, int code);
    }

    private final DownloadListener listener;

    Downloader(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected DownloadResult doInBackground(String... params) {
        String url = params[0];
        StringBuilder page = new StringBuilder();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            // The servers show this page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    page.append(line);
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            listener.onError(url, -1);
            return DownloadResult.empty();
        }
        // The song title comes last and may hold commas itself.
        String[] values = page.toString().replaceAll("<[^>]*>", "").trim().split(",", 7);
        try {
            return new DownloadResult(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
                    Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                    Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6]);
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            listener.onError(url, -3);
            return DownloadResult.empty();
        }
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        listener.onResult(result);
    }
}
