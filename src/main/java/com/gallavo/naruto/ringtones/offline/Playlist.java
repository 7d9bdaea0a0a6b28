/*
 * Holds an ordered list of audio tracks with a current track, a shuffle mode and a repeat mode,
 * and moves through them by next and previous. PlaylistExpander builds the tracks from a screen's
 * parallel resource arrays and can also read each track's album, artist and year, while
 * PlaylistLoader writes a list to a private JSON file and reads it back. Items keep a fixed row
 * order and shuffling changes only a separate play order, so row indexes given out stay valid
 * while the modes change.
 */
package com.gallavo.naruto.ringtones.offline;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, built from the screen's resource arrays by a PlaylistExpander or read
 * back from the JSON file a PlaylistLoader saved. The screen and AudioService share one instance,
 * so the current index and the modes are plain fields of the list.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    public enum AdvanceReason { MANUAL }

    /** Per screen, e.g. "Audio317421/playlist_798648_671848_317421"; it tells lists apart. */
    String id;
    String name;
    String description;
    String version;
    String author;
    long lastModified;
    /** Asset sub-folder of the tracks; null or empty means the asset root. */
    String folder;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    /** The service's state when a screen handed it this list; the screens save it with the list. */
    AudioService.State playerState = AudioService.State.Stopped;

    private final List<AudioItem> items;
    /** The play order used in SHUFFLE mode: a permutation of the item indexes. */
    private final List<Integer> order = new ArrayList<>();
    /**
     * Row index of the current track, or -1 when the list is empty or playback stepped past an
     * end.
     */
    private int currentIndex;

    private Playlist(List<AudioItem> items) {
        this.items = items;
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    /** True when a track of the list has details (album, artist, year) that expansion can read. */
    static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesRes);
        String[] files = resources.getStringArray(trackFilesRes);
        // Walks only as far as both arrays reach; an empty list, or one of live streams only,
        // gives false.
        for (int i = 0; i < files.length && i < types.length; i++) {
            if (!AudioItem.TrackType.parse(types[i]).isLiveStream()) {
                return true;
            }
        }
        return false;
    }

    /** Called before a list is handed to the service; the lists hold no shared state to check. */
    static void checkConsistency() {
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String uriAt(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * No range check: any value is stored, and getCurrentItem then returns null for one outside
     * the list.
     */
    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    boolean isCurrentIndex(int index) {
        // The range check means -1 is never reported as current, even when no track is current.
        return isValidIndex(index) && index == currentIndex;
    }

    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first matching row wins, so with duplicate tracks the later rows are never
            // found.
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri argument matches nothing and gives -1.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order. Past the last one, ALL_TRACKS starts again at the
     * first; the other modes leave no current track (-1). From there next starts at the first
     * track and previous at the last.
     */
    void next(AdvanceReason reason) {
        step(1);
    }

    void previous() {
        step(-1);
    }

    private void step(int direction) {
        int size = items.size();
        // In SHUFFLE mode the step is taken in play order: the current row is turned into its
        // position, moved by one, and turned back into a row.
        int position = isValidIndex(currentIndex) ? positionOf(currentIndex) + direction : (direction > 0 ? 0 : size - 1);
        // size is checked first so an empty list never divides by zero; adding size first turns -1
        // into the last position, e.g. with size 3, 3 wraps to 0 and -1 to 2.
        if (repeatMode == RepeatMode.ALL_TRACKS && size > 0) {
            position = (position + size) % size;
        }
        // Positions outside the list end playback with -1; e.g. SHUFFLE with order [2,0,1] and
        // current row 0: positionOf gives 1, next gives position 2, and trackAt gives row 1.
        currentIndex = position >= 0 && position < size ? trackAt(position) : -1;
    }

    private int positionOf(int index) {
        // A linear search of the order list; in SEQUENTIAL mode rows and positions are the same.
        return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(index) : index;
    }

    private int trackAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
    }

    /** A new play order for SHUFFLE mode; the rows keep their places. */
    void shuffle() {
        Collections.shuffle(order);
    }

    /** The same list of the same screen, also when one is a reloaded copy of the other. */
    boolean isSameAs(Playlist other) {
        // A null id never matches, not even the same object.
        return other != null && id != null && id.equals(other.id);
    }

    /** Equal lists: the same list, tracks in the same play order, at the same current index. */
    boolean sameSource(Object other) {
        // Checked before the id, so a list with a null id still equals itself here, although
        // isSameAs would say no.
        if (other == this) {
            return true;
        }
        if (!(other instanceof Playlist)) {
            return false;
        }
        Playlist playlist = (Playlist) other;
        return isSameAs(playlist) && hasSameOrder(playlist) && currentIndex == playlist.currentIndex;
    }

    /** The same tracks would be played in the same order. */
    boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int position = 0; position < size(); position++) {
            // Each side maps positions through its own mode, so a SEQUENTIAL and a SHUFFLE list
            // compare by what they would play; two SHUFFLE copies compare equal only if their
            // random orders agree.
            if (!items.get(trackAt(position)).matches(other.items.get(other.trackAt(position)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a playlist: on a screen from its resource arrays (fromResources, at once), in the
     * playlist manager from the same arrays with each track's details read from the audio itself
     * (expand, on the manager's worker thread, which may cancel it from the main thread).
     */
    public static class PlaylistExpander {
        /** The application's assets, for the manager's expanders, which get no context. */
        private static Context appContext;

        String id;
        String name;
        String description;
        String version;
        String author;
        long lastModified;
        ExpandMode expandMode;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String ownerClassName;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile because cancel writes it on the main thread while expand reads it on the
         * worker.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        PlaylistExpander(Context context) {
            // Sets the shared static for every expander, including those made by the other
            // constructor.
            appContext = context.getApplicationContext();
        }

        /**
         * Leaves appContext as it is, so asset tracks get details here only after an expander with
         * a context has been made.
         */
        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            // No details are read and the state is not touched, so it stays PENDING.
            addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes), false);
            return this;
        }

        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = PlaylistLoader.LoaderState.RUNNING;
            addTracks(files, titles, descriptions, types, true);
            // Only RUNNING becomes FINISHED, so a cancel that arrived during the loop stays
            // CANCELLED.
            if (state == PlaylistLoader.LoaderState.RUNNING) {
                state = PlaylistLoader.LoaderState.FINISHED;
            }
            return this;
        }

        private void addTracks(String[] files, String[] titles, String[] descriptions, String[] types, boolean readDetails) {
            // The cancel check runs before each track, so a cancelled run keeps the tracks added
            // so far; the other arrays are indexed by the files index and must be at least as
            // long.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem item = new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.parse(types[i]));
                if (readDetails && !item.type.isLiveStream()) {
                    readDetails(item);
                }
                items.add(item);
            }
        }

        /** A track whose details cannot be read keeps them empty. */
        private void readDetails(AudioItem item) {
            TrackInfo info = null;
            try {
                // An asset is opened through its file descriptor, and AssetManager.openFd throws
                // for an asset stored compressed, which then lands in the catch.
                info = item.isAsset() ? TrackInfo.read(appContext.getAssets().openFd(item.uri)) : TrackInfo.read(item.uri);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (info != null) {
                item.album = info.album;
                item.artist = info.artist;
                item.year = info.year;
            }
        }

        Playlist build() {
            // A copy, so tracks added to the expander later do not appear in this list, though the
            // track objects are shared. The new list gets a fresh play order and current index 0,
            // or -1 when empty.
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = id;
            playlist.name = name;
            playlist.description = description;
            playlist.version = version;
            playlist.author = author;
            playlist.lastModified = lastModified;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        void cancel() {
            // Read by the worker between tracks, so expansion stops after the track in progress.
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }

    /**
     * Saves a playlist as JSON in an app-private file, with the save time, and reads it back. The
     * main thread may cancel it by setting its state to CANCELLED.
     */
    public static class PlaylistLoader {
        enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile for the same reason as the expander's state: the main thread may cancel while
         * the worker loads or saves.
         */
        volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved, in ms since the epoch. */
        long timestamp;
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** A missing file throws FileNotFoundException. */
        void load(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                JSONObject json = new JSONObject(read(context.openFileInput(filename)));
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
            } catch (JSONException e) {
                // Bad JSON or a missing required key leaves the state FAILED and is passed on as
                // an IOException, so callers handle one exception type.
                state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            finish();
        }

        Playlist createPlaylist(Context context) {
            // The playlist given to the constructor or read by load; null when neither happened.
            return playlist;
        }

        void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            // Taken before writing, so it is the time stored in the file.
            timestamp = System.currentTimeMillis();
            // MODE_PRIVATE replaces any earlier file of the same name.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(toJson().toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
            finish();
        }

        private void finish() {
            // A state the main thread set to CANCELLED meanwhile is kept.
            if (state == LoaderState.RUNNING) {
                state = LoaderState.FINISHED;
            }
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        boolean isPending() {
            return state == LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        private static String read(InputStream in) throws IOException {
            try (InputStream input = in) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int count; (count = input.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, count);
                }
                // The whole file is held in memory and decoded as UTF-8, matching how save wrote
                // it.
                return bytes.toString("UTF-8");
            }
        }

        private JSONObject toJson() throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                // org.json drops a key whose value is null, so tracks without album, artist or
                // year are written without those keys.
                tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("type", item.type.name())
                        .put("album", item.album).put("artist", item.artist).put("year", item.year));
            }
            // Modes, folder and player state are not written, so a reloaded list starts SEQUENTIAL
            // with repeat OFF.
            return new JSONObject().put("timestamp", timestamp).put("id", playlist.id).put("name", playlist.name)
                    .put("description", playlist.description).put("version", playlist.version)
                    .put("author", playlist.author).put("lastModified", playlist.lastModified)
                    .put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray tracks = json.getJSONArray("tracks");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                // uri, title, description and type are required: a missing key throws
                // JSONException, which load turns into an IOException.
                AudioItem item = new AudioItem(track.getString("uri"), track.getString("title"),
                        track.getString("description"), AudioItem.TrackType.valueOf(track.getString("type")));
                // A missing key gives null, matching the null that save left out.
                item.album = track.optString("album", null);
                item.artist = track.optString("artist", null);
                item.year = track.optString("year", null);
                items.add(item);
            }
            Playlist playlist = new Playlist(items);
            playlist.id = json.optString("id", null);
            playlist.name = json.optString("name", null);
            playlist.description = json.optString("description", null);
            playlist.version = json.optString("version", null);
            playlist.author = json.optString("author", null);
            // A missing value gives 0.
            playlist.lastModified = json.optLong("lastModified");
            return playlist;
        }
    }
}
