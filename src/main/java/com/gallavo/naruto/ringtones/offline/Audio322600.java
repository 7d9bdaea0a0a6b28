package com.gallavo.naruto.ringtones.offline;

import android.Manifest;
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
import android.media.RingtoneManager;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * An activity that handles playback of one or more audio files.
 * Playback itself is done by AudioService; this class implements the
 * user interface, handles the broadcasts sent by the audio service and
 * the playlist manager, and passes user commands to the audio service.
 */

public class Audio322600 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemSelectedListener, PlaylistAdapter.OnItemLongClickListener {
    // ##################
    // Private STATIC DATA
    // ##################

    private static boolean firstRun = true;

    // Checks whether the parent activity can be reached.
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // ##################
    // Private data
    // ##################

    // Broadcast receiver attached to handle broadcast intents sent by AudioService.
    private AudioServiceReceiver audioServiceReceiver;

    // Broadcast receiver attached to handle broadcast intents sent by SetRingtoneService.
    private SetRingtoneReceiver setRingtoneReceiver;

    // Broadcast receiver attached to handle broadcast intents sent by the playlist manager.
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Request code of the pending "Set as..." operation.
    private int pendingRequestCode = -1;

    // Index of item in playlist on which the pending "Set as..." operation will operate.
    private int pendingTrackIndex = -1;

    // Track information obtained about the current track.
    int trackInfoScrollY;
    /**
     * The track info fields are saved in onSaveInstanceState and restored in onCreate, so the info
     * dialog survives recreation.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // The view containing the track info.
    private View trackInfoView;

    // The active task that is fetching track information. Allows cancellation
    // if the user backs out while the task is running.
    TrackInfoLoader pendingTask;

    // The last URI for which no new track info is expected.
    volatile String lastBadHtml;

    // True if the playlist can be expanded (loaded, refreshed and saved) by the playlist manager.
    private boolean playlistExpandable;

    // True if playback of the first track should start once the playlist is ready.
    private boolean pendingRefresh;

    // Service that performs media playback.
    private AudioService audioService;
    /**
     * serviceBound is true from onServiceConnected until unbinding or disconnection. bindRequested
     * marks a bind already issued.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    // Recycler view that shows the list of tracks.
    protected RecyclerView recyclerView;

    // Layout manager associated with the recycler view.
    protected LinearLayoutManager layoutManager;

    // True if the configuration of this activity is being retained among lifecycle events.
    private boolean configRetained;

    // Handle to the refresh menu item.
    private MenuItem refreshMenuItem;

    // True if the refresh progress should be shown as soon as the refresh action is ready.
    private boolean refreshAnimating;

    // True if the refresh action should be shown in the options menu.
    private boolean needRefreshAction;

    // True if the track info dialog is showing. False otherwise.
    boolean showingTrackInfo;

    // The current playlist.
    private Playlist playlist;

    private CacheListener cacheListener;

    // ##################
    // Private UI-related data
    // ##################

    // The seekbar UI control that displays playback progress and allows user
    // to seek within a track.
    private SeekBar seekBar;

    // Text widget that displays the current time of the current track.
    private TextView currentTimeView;

    // Text widget that displays the total time of the current track.
    private TextView totalTimeView;

    // Text widget that displays the title of the current track or other
    // status information.
    private TextView trackTitleView;

    // UI buttons that control playback.
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Id used to get the text shared when no track is available.
    int appNameResId = -1;

    // ##################
    // Private constants
    // ##################

    // The name of the SharedPreference collection where this activity stores state.
    private static final String PREFS_NAME = "com.gallavo.naruto.ringtones.offline.AudioActivity";

    // The filename of the file that stores the playlist.
    private static final String PLAYLIST_FILENAME = "Audio322600_playlist.json";

    // Request code used when opening the "modify system settings" screen.
    private static final int SET_RINGTONE_PERMISSION = 50;

    // The color used for the active controls.
    private int activeColor = -536870913;

    // The color used for the inactive indicators.
    private int inactiveColor = -536870913;

    // The color to apply to the music controls.
    private int toolbarColor;

    /**
     * This is replaced in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // ##################
    // Private data for track info dialog
    // ##################

    static final int TRACK_INFO_DIALOG_ID = 2;

    /**
     * This is the progress dialog id shown while track info is fetched. Both dialog ids go through
     * showDialog, onCreateDialog and onPrepareDialog.
     */
    static final int TRACK_INFORMATION_REQUEST_DIALOG_ID = 3;

    /**
     * The item whose track info is requested. It is cleared when the result is shown, the fetch
     * fails, or the progress dialog is cancelled.
     */
    AudioItem pendingItem;

    // ##################
    // Private methods
    // ##################

    private String buildTrackLabel(AudioItem currTrack) {
        // The label is the title, then the non-empty album, artist and year in that order inside
        // parentheses, then the URI for remote tracks. Example: title "Rain", no album, artist
        // "Kai", year "1999", remote with URI U gives "Rain (Kai, 1999) U".
        String title = null;

        // Start with title.
        if (currTrack != null) {
            title = currTrack.title;
            if (title == null || title.length() <= 0) {
                // Without a title, the URI alone is used, with no album, artist, year or URI
                // suffix. With neither, the label is empty.
                title = currTrack.uri;
                if (title == null || title.length() <= 0) {
                    title = "";
                }
                else {
                    title = currTrack.uri;
                }
            }
            else {
                // If there are album, artist, or year, add them, too.
                String album = currTrack.album;
                String artist = currTrack.artist;
                String year = currTrack.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else {
                        if (hasArtist) {
                            title += artist;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        }
                        else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }

                    title += ")";
                }
                if (currTrack.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += currTrack.uri;
                }
            }
        }
        else {
            title = "";
        }

        // The label is wrapped in the listening_to string; an empty one stays "", so callers fall
        // back to the app name.
        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }

    /**
     * Checks the permission to write to the external storage and, if granted,
     * does the pending "Set as..." operation. Otherwise, the permission is requested.
     * @param requestCode - code of the "Set as..." operation (1 ringtone, 2 notification, 3 alarm).
     * @param trackIndex - index of the item to be set.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        // Remember request code and track (index) for the pending set-as operation.
        pendingRequestCode = requestCode;
        // These are kept in fields because the answer arrives later, in onRequestPermissionsResult
        // or onActivityResult, which carry no track index. -1 in both means nothing is pending.
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The same listener serves both buttons. Only the positive button goes on to the
                // system request; every other outcome, including cancel, clears the pending
                // operation.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        // Clear out the request code and track index.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }

                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // pendingRequestCode (1, 2 or 3) doubles as the permission
                                        // request code, so onRequestPermissionsResult can tell
                                        // which sound type to set.
                                        ActivityCompat.requestPermissions(Audio322600.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }

                                    default:
                                        // Clear out the request code and track index.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Clear out the request code and track index.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                // requestCode here equals the pendingRequestCode set above.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // We have permission, so just do the "set as" operation.
            switch (requestCode) {
                // Codes map 1 to ringtone, 2 to notification and 3 to alarm. Other values do
                // nothing, but the pending fields are still cleared below.
                case 1: {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default: {
                    break;
                }
            }

            // Clear out the request code and track index.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the playlist.
     * @param cacheAge - maximum age (in milliseconds) of the saved playlist.
     */
    private void loadPlaylist(long cacheAge) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. The second rebuilds the
        // list through expandPlaylist.
        Intent intent = new Intent("com.gallavo.naruto.ringtones.offline.Audio322600.PlaylistManager.action.LOAD",
                null, this, Audio322600_PlaylistManager.class);
        intent.putExtra("com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheAge);
        startService(intent);
    }

    /**
     * Shows the track info obtained for an item.
     * @param item - the audio item whose info was obtained.
     * @param result - the stream metadata obtained for the item.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        // Clear out the pending item and pending task.
        pendingTask = null;
        // These are cleared before posting, so onSaveInstanceState no longer saves pendingItem.
        pendingItem = null;

        // Callbacks may arrive on a worker thread. The handler was created with the activity, so
        // the dialog work runs on that thread.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismiss the progress dialog.
                    removeDialog(TRACK_INFORMATION_REQUEST_DIALOG_ID);

                    // empty() is compared with !=, that is, by reference.
                    if (result != null && result != DownloadResult.empty())
                    {
                        String lineSeparator = System.getProperty("line.separator");

                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator +
                                    lineSeparator +
                                    result.getSongTitle();

                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        // Status 0 shows as offline and any other value as online. Listeners,
                        // peak, maximum and bitrate follow, one per line.
                        trackInfoShoutcast = ((result.status == 0) ?
                                getString(R.string.metadata_status_offline) :
                                getString(R.string.metadata_status_online)) + lineSeparator +
                                getString(R.string.metadata_current_listeners, result.currentListeners,
                                        result.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                lineSeparator +
                                getString(R.string.metadata_max_listeners, result.maxListeners) +
                                lineSeparator +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked, so onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New info opens scrolled to the top. onSaveInstanceState keeps the position
                    // across recreation.
                    trackInfoScrollY = 0;

                    // The flag is reset when the dialog gets dismissed.
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Updates the display to indicate whether the playlist is shuffling songs.
     * @param mode - the shuffle mode.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // Get the indicator control.
        ImageButton shuffleIndicator = (ImageButton)findViewById(
                R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                // SHUFFLE only recolors; the icon set by the other cases stays.
                case SHUFFLE: {
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }


    /**
     * Called to change how the playlist shuffles to the next item.
     * @param mode - the shuffle mode.
     * @param toastMessage - the text to display in a toast message. If no toast
     *                      is desired, pass null or the empty string instead.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        // Remember the setting first in the local playlist and, if SHUFFLE,
        // shuffle the playlist while we're here. Then do the same in the service.
        Playlist localPlaylist = playlist;
        if (localPlaylist != null) {
            localPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                localPlaylist.shuffle();
            }
        }

        // The service list is shuffled separately only when its order differs from the local list,
        // which was already shuffled above.
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (localPlaylist == null || !servicePlaylist.hasSameOrder(localPlaylist))) {
                servicePlaylist.shuffle();
            }
        }

        // Update the shuffle indicator.
        updateShuffleIndicator(mode);

        // Store the preference.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // "PLAYLIST_MODE" holds the shuffle mode name. getShuffleMode reads it back with
                // valueOf, so the constant names must not change.
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously on this thread.
                editor.commit();
            }
        }

        // Provide some notification.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Updates the display to indicate the current repeat mode.
     * @param mode - the repeat mode.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // Get the indicator control.
        ImageView repeatIndicator = (ImageView) findViewById(
                R.id.indicator_repeat);

        if (repeatIndicator != null) {
            switch (mode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }


    /**
     * Called to change what happens to the playlist when it's done playing.
     * @param mode - the repeat mode.
     * @param toastMessage - the text to display in a toast message. If no toast
     *                      is desired, pass null or the empty string instead.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // The order is: service first, then the local list, then the indicator, then the
        // preference stored under "REPEAT_MODE".
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Update the repeat indicator.
        updateRepeatIndicator(mode);

        // Store the preference.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Provide some notification.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Displays a simple confirm dialog with the specified message.
     * @param message - the message to show in the confirm dialog.
     * @param okListener - the click listener used for both dialog buttons.
     * @param cancelListener - the listener called when the dialog is cancelled.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Create the builder for constructing the confirm dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Set the properties of the builder.
        builder.setMessage(message).
                setPositiveButton(android.R.string.ok, okListener).
                setNegativeButton(android.R.string.cancel, okListener).
                setOnCancelListener(cancelListener);

        // Create and show the dialog.
        builder.create().show();
    }

    /**
     * Updates the play/pause buttons according to whether a track
     * is playing or paused. This has the effect of hiding and showing
     * the correct button.
     * @param isPlaying - flag indicating whether the current track is playing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Hide the "Play" button if we're playing and show it otherwise.
        isPlaying = isPlaying && isCurrentPlaylistPlaying();

        // isPlaying was forced false above unless the service plays this activity's list, so
        // another list's playback shows Play here.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Show the "Pause" button if we're playing and hide it otherwise.
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    /**
     * @return true if newHtml is non-null and not equal to the last bad value. False otherwise.
     */
    private boolean hasNewHtml(String newHtml) {
        // A null URI never counts as new. Otherwise anything other than lastBadHtml does,
        // including when lastBadHtml is null.
        if (newHtml == null) {
            return false;
        }

        return !newHtml.equals(lastBadHtml);
    }

    /**
     * Called to show a toast with the specified message.
     * @param message - the text to show in the toast.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so a new message replaces the text of the current one.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // The toast reused for all messages of this activity.
    private Toast toast = null;

    private int displayRotation = -1;

    /**
     * Asks the user to grant the permission to modify the system settings.
     * @param requestCode - code of the "Set as..." operation.
     * @param trackIndex - index of the item to be set.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // These are the same pending fields as in setRingtoneWithPermission. onActivityResult
        // resumes from them after the settings screen closes.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

            showConfirmDialog(getString(R.string.write_settings_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE: {
                                    // Clear out the request code and track index.
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }

                                case DialogInterface.BUTTON_POSITIVE: {
                                    // Open the settings screen where the user can change the setting.
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    // The package URI opens the settings screen on this app's own
                                    // entry.
                                    intent.setData(Uri.parse("package:com.gallavo.naruto.ringtones.offline"));
                                    startActivityForResult(intent, SET_RINGTONE_PERMISSION);
                                    break;
                                }

                                default:
                                    // Clear out the request code and track index.
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Clear out the request code and track index.
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int titleTextRgb) {
        // -1 means no swatch. The background keeps its color, but the text colors are still
        // applied.
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
            LinearLayout toolbarView = (LinearLayout)findViewById(R.id.music_controls);
            if (toolbarView != null) {
                toolbarView.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(titleTextRgb);
    }



    private void applyToolbarColors(int titleTextRgb) {
        // -1 means no text color was supplied. The toolbar theme's default text color is used, and
        // without a theme activeColor keeps its previous value.
        if (titleTextRgb == -1) {
            int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                activeColor = ThemeUtils.getDefaultColor(ThemeUtils.getTextColors(this, toolbarThemeId));
            }
        }
        else {
            activeColor = titleTextRgb;
        }

        // Inactive equals active unless a toolbar theme gives a separate inactive shade.
        inactiveColor = activeColor;

        // If a toolbar theme is set, derive the inactive color from it.
        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getTextColors(this, toolbarThemeId), activeColor);
        }

        // Colorize the playlist controls.
        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start in the inactive color. updateShuffleIndicator and
        // updateRepeatIndicator recolor them by mode.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Sets the audio at the specified playlist index as ringtone,
     * notification sound or alarm sound. SetRingtoneService does
     * the actual work.
     *
     * @param trackIndex - index of the audio track to be set.
     * @param type - the type of sound, as in RingtoneManager.TYPE_*.
     */
    private void setAsRingtone(int trackIndex, int type) {
        // Checks run in this order: storage mounted, playlist present, index valid, not a live
        // stream, ringtone only on a phone. Each failure shows its own toast and starts nothing.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                // An out-of-range index becomes null and ends with the "could not get selected
                // item" toast.
                AudioItem item = (playlist.isValidIndex(trackIndex)) ?
                        playlist.getItem(trackIndex) : null;
                if (item != null)
                {
                    // A live stream can't be set as a sound.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }

                    // A ringtone can only be set on a phone.
                    else if (!isCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }

                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.gallavo.naruto.ringtones.offline.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.gallavo.naruto.ringtones.offline.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.gallavo.naruto.ringtones.offline.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }

                }
                else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Called to set the text in the current time textview.
     * @param textToSet - the string the current time textview should show.
     */
    private void setCurrentTimeText(String textToSet) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(textToSet);
        }
    }

    /**
     * Called to start playing the track on which the user just tapped.
     * @param index - index of the track being played.
     */
    private void playTrack(int index) {
        // The index is set on the list before the list is handed to the service.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // recyclerView is assumed non-null, as set in onCreate.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ?
                adapter.getItem(index) : null;
        if (item != null && audioService != null)
        {
            // Pass the playlist to the service.
            audioService.setPlaylist(playlist);
            // Resume is switched off so that the chosen track does not continue from a stored
            // position.
            audioService.resumePosition = 0;
            audioService.setAutoStart(false);

            // Pass the intent to the service.
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.gallavo.naruto.ringtones.offline.extra.TRACK_INDEX", index);
            startService(intent);

            // Reset the track title view so it knows to update.
            trackTitleView = null;

            // When not yet bound, the play intent doubles as the bind intent. bindRequested stops
            // onStart from binding a second time. Clearing trackTitleView above makes
            // updateSeekBar set the now-playing title again.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * Helps build consistent strings of event names for Analytics.
     * @return - the name of the analytics event.
     */
    private static String getEventName() {
        // This evaluates to "audio_event".
        return "Audio".toLowerCase() +
                "_event";
    }

    /**
     * Helper method that creates a ringtone type name, based on
     * the incoming type.
     * @param type - type, as defined in RingtoneManager.TYPE_* constants.
     */
    private String getTypeName(int type) {
        String returnString;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                returnString = getString(R.string.ringtone);
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                returnString = getString(R.string.notification_sound);
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                returnString = getString(R.string.alarm_sound);
                break;
            }

            default: {
                // Any other type throws, including when called from the toasts in setAsRingtone.
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return returnString;
    }

    /**
     * The last text given to setTrackTitle. It is saved with the instance state and compared with
     * the no_track string.
     */
    private String statusText;

    /**
     * Called to set the title text.
     * @param trackTitle - the new title text to set.
     */
    private void setTrackTitle(String trackTitle) {
        // Remember the status in case configuration changes.
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Starts the playlist manager service that expands the playlist
     * from the track arrays and saves it.
     */
    private void expandPlaylist() {
        // The built list is placed in the manager's current-playlist slot before the service
        // starts. The intent carries the resource ids of the files, titles, descriptions and track
        // types arrays, and asks for a save afterwards.
        Intent intent = new Intent("com.gallavo.naruto.ringtones.offline.Audio322600.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio322600_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // This is the same cache path as the non-expandable branch in onCreate.
        builder.id = "Audio322600/playlist_798648_671848_322600";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();

            Audio322600_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio322600_track_files);
        intent.putExtra("com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio322600_track_titles);
        intent.putExtra("com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio322600_track_descriptions);
        intent.putExtra("com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio322600_track_types);

        intent.putExtra("com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

            // The progress stops on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
            showRefreshProgress();
    }

    /**
     * Called to refresh the recycler view once the playlist has been
     * set.
     */
    private void refreshList() {
        if (recyclerView != null) {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            // The adapter is created once; later calls only swap its playlist.
            if (adapter == null) {
                recyclerView.setAdapter(
                        new PlaylistAdapter(this, this,
                                this, playlist, R.layout.audio_list_row_audio322600));
            }
            else {
                adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // Jump to the place where the user was.
                int scrollToIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(scrollToIndex);
                }
            }

            // pendingRefresh stays set until both the list and the service exist.
            // onServiceConnected handles the case where the service connects later.
            if (pendingRefresh && playlist != null && audioService != null) {
                // Start playing if the service is stopped, or paused with another playlist.
                boolean compareCurrentPlaylistToRefreshedPlaylist =
                        playlist.isSameAs(audioService.getPlaylist());
                // Track 0 starts only when nothing would be interrupted: the service is stopped,
                // or it is paused on a different list. A playing service, or one paused on this
                // list, keeps its track.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !compareCurrentPlaylistToRefreshedPlaylist)) {
                    playTrack(0);
                }

                pendingRefresh = false;
            }
        }
    }

    /**
     * Gets the current repeat mode from preferences or,
     * if that fails, from the playlist or, if that fails
     * from the audio service. If all three of these
     * methods of obtaining the repeat mode fail, then a
     * default value of OFF is returned.
     * @return repeat mode stored for the most recently
     *      accessed playlist.
     *      */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            // valueOf never returns null, so the fallbacks below run only when no preferences
            // object is returned. A stored name that is not a RepeatMode constant throws.
            mode = Playlist.RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }

        // If we don't have a preference, use the setting in the
        // current playlist or the audio service.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                // Use a default value.
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Gets the current shuffle mode from preferences or,
     * if that fails, from the playlist or, if that fails
     * from the audio service. If all three of these
     * methods of obtaining the shuffle mode fail, then a
     * default value of SEQUENTIAL is returned.
     * @return shuffle mode stored for the most recently
     *      accessed playlist.
     *      */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            // Same rule as getRepeatMode: the fallbacks run only without a preferences object, and
            // an unknown stored name throws.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // If we don't have a preference, use the setting in the
        // current playlist or the audio service.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                // Use a default value.
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Saves the state of the list.
     */
    private void saveListState() {
        // Start by getting the first complete visible item.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example with an empty list, so 0 is stored
            // instead.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // Store the index.
                    editor.putInt("listIndex", index);

                    // Store the player's state and current track.
                    if (playlist != null) {
                        // "playerState" and "currentTrack" go to the same activity store as
                        // "listIndex".
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Used to determine whether the current playlist in this activity is
     * the same playlist that's running in the service.
     * @return true if the service and the activity are playing the same list.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Returns true if the app doesn't need the permission to modify the
     * system settings or has been granted it.
     * @return true if we can set a ringtone, notification, etc., false if not.
     */
    private boolean canWriteSettings() {
        // Settings.System.canWrite exists only from API 23 (M).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return android.provider.Settings.System.canWrite(this);
        }
        else {
            // Assume we have the permission.
            return true;
        }
    }

    /**
     * Returns true for phones (or when the telephony service is not
     * available), false for devices without a phone radio.
     * @return - true for cell phones.
     */
    private boolean isCellularPhone() {
        // This defaults to true when no TelephonyManager is returned, so ringtone options stay
        // available.
        boolean retVal = true;

        TelephonyManager manager =
                (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        if (manager != null) {
            // Devices without a phone radio report PHONE_TYPE_NONE.
            retVal = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return retVal;
    }

    /**
     * Hands a newly loaded playlist to the audio service, taking over the
     * current track and player state when it matches the running playlist.
     * @param newPlaylist - the loaded playlist.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Nothing happens without a service or a new list. Otherwise the new list is handed to the
        // service in every case but one: the service runs a different list that does not match the
        // new one. In that case the service keeps its own list untouched.
        if (audioService != null && newPlaylist != null) {
            Playlist runningPlaylist = audioService.getPlaylist();
            if (runningPlaylist != null) {
                Playlist.checkConsistency();
                // Callers assign the playlist field to newPlaylist before calling, so this
                // compares the running list with the new list itself.
                if (!runningPlaylist.sameSource(playlist)) {
                    // A running list that does not match is left alone, and the new list is not
                    // pushed.
                    if (!runningPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // This recovers the track the service is on. The running index is used only
                    // when it points at the service's current item. Otherwise that item is looked
                    // up in the new list, first as an item and then by URI. Example: the service
                    // is on item X at running index 4, and the reloaded list holds X at 2, so the
                    // new current index is 2.
                    int runningTrackIndex = runningPlaylist.getCurrentIndex();
                    if (runningTrackIndex == -1 ||
                            !AudioItem.areSame(runningPlaylist.getItem(runningTrackIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem runningTrack = audioService.getCurrentItem();
                        if (runningTrack != null) {
                            runningTrackIndex = newPlaylist.indexOf(runningTrack);
                            if (runningTrackIndex == -1) {
                                // Fall back to a match by URI.
                                runningTrackIndex = newPlaylist.indexOf(runningTrack.uri);
                            }
                        }
                        else {
                            runningTrackIndex = -1;
                        }
                    }

                    // An index of -1 (item not found, or no current item) leaves the new list's
                    // own current index in place.
                    if (newPlaylist.isValidIndex(runningTrackIndex)) {
                        newPlaylist.setCurrentIndex(runningTrackIndex);
                    }
                }

                // Copy the player state so that the UI matches the player.
                newPlaylist.playerState = audioService.getState();
            }

            // This is also reached when the service had no list at all. As at every other
            // hand-over here, resumePosition is cleared with it.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // audioService is assigned only here and cleared only in onDestroy.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            // Flag that service binding was completed
            serviceBound = true;

            // Refresh the time gadget.
            updateSeekBar();

            if (audioService.getState() == AudioService.State.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Sync this activity up with what the service is playing.
            if (playlist != null && audioService != null) {
                Playlist candidatePlaylist =
                        audioService.getPlaylist();

                // A missing or empty service list is replaced by this activity's list. A non-empty
                // one is adopted only when it matches, and is otherwise left running untouched.
                if ((candidatePlaylist != null && candidatePlaylist.size() != 0)) {
                    // The service's playlist has tracks; take it over if it matches.
                    if (playlist.isSameAs(candidatePlaylist)) {
                        // After this, the activity and the service refer to the same list object,
                        // so index changes made here are seen by the service.
                        playlist = candidatePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(candidatePlaylist);
                        }
                    }
                }
                else {
                    // There's no playlist in the service, so push the current one.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoStart(false);
                }

                if (pendingRefresh) {
                    // Unlike refreshList, this starts track 0 whatever state the service is in.
                    playTrack(0);

                    pendingRefresh = false;
                }
            }

            // Update the shuffleMode and repeat controls.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Each connect sets the cache file name used for this activity's items.
            audioCacheService.setItem("Audio322600_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // cacheListener is cleared together with the binding.
            cacheListener = null;
        }
    };

    // Blinks the current time while playback is paused.
    private BlinkHandler blinker = new BlinkHandler(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the time text between visible and invisible. The Preparing, Stopped
            // and Playing states stop the blinker and force the text visible.
            if ( currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The updater reschedules itself every 1000 ms only while the service plays. A pause
            // or stop ends the chain, and updateSeekBar starts it again.
            if (audioService != null && seekBar != null) {
                int seekPos = audioService.getCurrentPosition();

                // -1 from the service means no position, and the text falls back to "0:00".
                if (seekPos != -1) {
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                } else {
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText("0:00");
                }

                // Run the progress updater again in a second
                // if the AudioService is still playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * This runs off the UI thread over the activity's fields. activity must be assigned before
     * execute, because doInBackground dereferences it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio322600 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cachePolicy = CachePolicy.isCacheEnabled();
                boolean downloadNextPolicy = CachePolicy.isAutoDownloadEnabled();

                // Walk the playlist and bring the cache state of each item up to date.
                if (activity.audioService != null) {
                    boolean sameAsCurrentPlaylist = activity.
                                    playlist.isSameAs(activity.
                                    audioService.getPlaylist());

                    // For another list, an empty item is used as the current track, so no row
                    // matches.
                    AudioItem currTrack = (sameAsCurrentPlaylist) ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int tracks = activity.playlist.size();
                    for (int i = 0; i < tracks && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isCurrent = item.matches(currTrack);
                            if (activity.audioCacheService.contains(fromUri)) {
                                CacheItem cacheItem =
                                        activity.
                                                audioCacheService.get(fromUri);
                                boolean exists = false;
                                if (cacheItem.complete) {
                                    // A record marked cached is unmarked when caching is off, the
                                    // URI is empty, or the local file is gone.
                                    exists = (cachePolicy &&
                                            activity.audioCacheService != null &&
                                            fromUri != null && fromUri.length() > 0) &&
                                            (new File(activity.audioCacheService.getPath(fromUri))).exists();

                                    // If the file doesn't exist or we're not supposed
                                    // to cache, mark as not cached.
                                    if (!exists) {
                                        activity.audioCacheService.setComplete(fromUri, false);
                                        changed = true;
                                    }
                                }

                                // Download queued items if allowed; stop items that are
                                // no longer the current track.
                                CacheItem.Status status = cacheItem.status;
                                // Queued items download only with auto-download on, a cacheable
                                // item and no live stream.
                                if ((downloadNextPolicy && status == CacheItem.Status.QUEUED)) {
                                    if (item.isCacheable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.audioCacheService.download(item.uri, false, false);
                                        }
                                    }
                                }
                                else if (status == CacheItem.Status.PLAYING ||
                                        status == CacheItem.Status.STREAMING) {
                                    // A PLAYING or STREAMING mark on any item other than the
                                    // service's current one is reset to STOPPED.
                                    if (!sameAsCurrentPlaylist || !isCurrent) {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.Status.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Update the status of the item currently in the player.
                            if (sameAsCurrentPlaylist && isCurrent) {
                                // The current item's record mirrors the service: streaming,
                                // playing or paused. A stopped service leaves the record as it is.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.Status.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.Status.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // No audio service; only check that cached files still exist.
                    int tracks = activity.playlist.size();
                    for (int i = 0; i < tracks && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;

                            if (activity.audioCacheService.contains(fromUri)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.get(fromUri);
                                if (cacheItem.complete) {
                                    boolean exists = (cachePolicy &&
                                            activity.audioCacheService != null &&
                                            fromUri != null && fromUri.length() > 0) &&
                                            (new File(activity.audioCacheService.getPath(fromUri))).exists();

                                    if (!exists) {
                                        activity.audioCacheService.setComplete(fromUri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // onPostExecute refreshes the adapter only when this is true and the task was not
            // cancelled.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Tell the UI to reload its list so the user sees something has changed.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private AudioCacheService audioCacheService;

    private boolean cacheBound;

    // ##################
    // Protected methods for AndromoActivity overrides
    // ##################

    /**
     * Returns string that describes the title of the activity.
     * @return - the localized string describing the activity's title.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio322600_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Broadcast receiver that handles the AudioService events: state,
     * position, now playing text and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is dropped unless the service plays a list matching this activity's,
            // so these controls never show another list's playback.
            boolean same = isCurrentPlaylistPlaying();
            if (!same) {
                return;
            }

            // Process the action.
            if ("com.gallavo.naruto.ringtones.offline.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.gallavo.naruto.ringtones.offline.extra.STATE");
                intent.getIntExtra("com.gallavo.naruto.ringtones.offline.extra.PLAYER_TYPE", 0);

                // valueOf throws NullPointerException when the STATE extra is missing and
                // IllegalArgumentException for an unknown name.
                switch (AudioService.State.valueOf(stateString)) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Swap out the "Play" button to show "Pause."
                        updatePlayPauseButtons(true);

                        // Turn off the blinker.
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Reset the progress bar to 0.
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    case Stopped: {
                        // Reset the progress bar to 0.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        // Turn off the blinker.
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Clear the status text unless it says "No track".
                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    case Playing: {
                        // Start the progress update.
                        updateSeekBar();

                        // Swap out the "Play" button to show "Pause."
                        updatePlayPauseButtons(true);

                        // Turn off the blinker.
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;
                    }

                    case Paused: {
                        // Swap out the "Pause" button to show "Play."
                        updatePlayPauseButtons(false);

                        // Turn on the blinker.
                        if (blinker != null) {
                            blinker.start();
                        }

                        break;
                    }

                    default: {
                        break;
                    }
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            if ("com.gallavo.naruto.ringtones.offline.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the seek bar.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.gallavo.naruto.ringtones.offline.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }

                return;
            }

            if ("com.gallavo.naruto.ringtones.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.gallavo.naruto.ringtones.offline.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getState() == AudioService.State.Stopped &&
                        statusText != null && !statusText.equals(
                                getString(R.string.no_track))) {
                    // While stopped, a new now-playing text is blanked unless the title already
                    // reads "No track". This keeps the title empty after a stop, as the Stopped
                    // case left it.
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);

                return;
            }

            if ("com.gallavo.naruto.ringtones.offline.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            if ("com.gallavo.naruto.ringtones.offline.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra(
                        "com.gallavo.naruto.ringtones.offline.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }

                return;
            }
        }
    }

    /**
     * Broadcast receiver for messages from the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Broadcast receiver that handles messages sent by SetRingtoneService
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.gallavo.naruto.ringtones.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.gallavo.naruto.ringtones.offline.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * The visibility the blinker applies on its next tick.
     */
    private boolean blinkOn = false;

    /**
     * Broadcast receiver that handles messages sent by the playlist manager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.gallavo.naruto.ringtones.offline.Audio322600.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // This is computed before the playlist field is replaced, so it compares the
                // service with the list this activity showed until now. It is also true when the
                // service has no list yet, and never true without a service.
                boolean samePlaylistThatsRunning =
                        (audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSameAs(playlist)));

                // The modes come from preferences, so the user's last shuffle and repeat choice
                // overrides what the loaded list carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist retrievedList = Audio322600_PlaylistManager.getCurrentPlaylist();
                if (retrievedList != null) {
                    playlist = retrievedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Present this playlist to the service.
                    syncPlaylistWithService(playlist);

                    // Now make the UI match the playlist.
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is written back through the playlist manager.
                    savePlaylist();

                    // The hand-over is repeated when the service was on this activity's earlier
                    // list. The dereference relies on samePlaylistThatsRunning being true only
                    // when a service exists.
                    if (samePlaylistThatsRunning) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isCurrentPlaylistPlaying() &&
                            audioService.getState() == AudioService.State.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.gallavo.naruto.ringtones.offline.Audio322600.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Build the playlist again and save it.
                expandPlaylist();
            }
            else if ("com.gallavo.naruto.ringtones.offline.Audio322600.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same rule as for PLAYLIST_LOADED: the old list is compared before it is
                // replaced.
                boolean samePlaylistThatsRunning =
                        (audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist retrievedList = Audio322600_PlaylistManager.getCurrentPlaylist();
                if (retrievedList != null) {
                    playlist = retrievedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    // Now make the UI match the playlist.
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (samePlaylistThatsRunning) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // This runs whether or not a list was retrieved, so the refresh progress always
                // ends with an expansion.
                stopRefreshProgress();
            }
            else if ("com.gallavo.naruto.ringtones.offline.Audio322600.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            }
            else if ("com.gallavo.naruto.ringtones.offline.Audio322600.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws on an unknown status name, so the STATUS extra and the
                    // PlaylistStatus constants must stay in step.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING: {
                            // Only a failed expansion ends the refresh progress here. Other error
                            // statuses leave it as it is.
                            stopRefreshProgress();
                            break;
                        }

                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Saves this activity's playlist using the playlist manager service.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.gallavo.naruto.ringtones.offline.Audio322600.PlaylistManager.action.SAVE",
                null, this, Audio322600_PlaylistManager.class);
        intent.putExtra("com.gallavo.naruto.ringtones.offline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The list is placed in the manager's current-playlist slot before the SAVE intent goes
        // out, as expandPlaylist does.
        Audio322600_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts playing the track the user tapped.
     * @param pos - the position that was tapped.
     */
    @Override
    public void onItemSelected(int pos) {
        // Negative positions are ignored.
        if (pos >= 0) {
            playTrack(pos);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Fills the context menu of a playlist item.
     * @param menu - the context menu.
     * @param position - index of the item in the playlist.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                // Group ids: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share. The item
                // id is the track index, read back in onContextItemSelected.
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices with a phone radio, the same check
            // setAsRingtone makes.
            if (ringtoneMenuEnabled && isCellularPhone()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 comes back from the system "modify system settings" screen. Its result code is
        // not used; canWriteSettings() is asked again instead.
        if (requestCode == SET_RINGTONE_PERMISSION) {
            if (canWriteSettings()) {
                // Complete the pending "Set as" operation.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    // With write-settings granted, the operation moves on to the storage
                    // permission step with the saved code and track.
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles taps on the playback controls.
     *
     * @param view - the view that was tapped.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int resId = view.getId();
            if (resId == R.id.play) {
                if (audioService != null) {
                    // Play hands the list to the service first and asks for the list's current
                    // index, or 0 without a list.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    // Pass the intent to the service.
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());

                    intent.putExtra("com.gallavo.naruto.ringtones.offline.extra.TRACK_INDEX", (playlist != null) ?
                            playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.gallavo.naruto.ringtones.offline.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (resId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (resId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (resId == R.id.prev) {
                // If we're playing, ask the service to go to the previous track.
                if (isCurrentPlaylistPlaying()) {
                    // isCurrentPlaylistPlaying being true implies audioService is non-null here.
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                // Otherwise just select the previous item.
                else if (playlist != null) {
                    // When the service is idle or on another list, prev and next only move the
                    // local selection and redraw.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (resId == R.id.next) {
                // If we're playing, ask the service to advance to the next track.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                // Otherwise just select the next item.
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (resId == R.id.indicator_shuffle) {
                // Toggle the shuffle mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (resId == R.id.indicator_repeat) {
                // Cycle through the repeat modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // The modes cycle OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, each with its
                // toast.
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }

                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Called when an item of a playlist item's context menu is selected.
     * The group id tells the operation, the item id the index of the track.
     * @param menuItem The selected menu item.
     * @return True to accept the event, false to pass it on.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean itemHandled;

            int trackIndex = menuItem.getItemId();

            // The item id carries the playlist index of the track and the group id carries the
            // operation. An id of -1 is passed to the superclass.
            if (trackIndex != -1) {
                switch (menuItem.getGroupId()) {
                    // Groups 1 to 3 are also the request codes passed to setRingtoneWithPermission
                    // and requestWriteSettingsPermission.
                    case 1: {
                        // Set as ringtone.
                        if (ringtoneMenuEnabled) {
                            // The write-settings permission is checked first. The storage
                            // permission follows inside setRingtoneWithPermission.
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(1, trackIndex);
                            } else {
                                requestWriteSettingsPermission(1, trackIndex);
                            }
                        }

                        break;
                    }

                    case 2: {
                        // Set as notification sound.
                        if (notificationMenuEnabled) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(2, trackIndex);
                            } else {
                                requestWriteSettingsPermission(2, trackIndex);
                            }
                        }

                        break;
                    }

                    case 3: {
                        // Set as alarm sound.
                        if (alarmMenuEnabled) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(3, trackIndex);
                            } else {
                                requestWriteSettingsPermission(3, trackIndex);
                            }
                        }

                        break;
                    }

                    case 4: {
                        // Share.
                        if (shareMenuEnabled) {
                            Intent shareIntent = null;
                            if (playlist != null) {
                                AudioItem item = playlist.getItem(trackIndex);
                                if (item != null) {
                                    String trackLabel = buildTrackLabel(item);
                                    if (trackLabel.length() == 0) {
                                        trackLabel = getString(R.string.listening_to,
                                                                AppInfo.getAppName(this, appNameResId));
                                    }

                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, trackLabel);
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this,
                                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (shareIntent != null) {
                                startActivity(shareIntent);
                            }
                        }

                        break;
                    }

                    case 6: {
                        // Track info.
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null) {
                                item.type.isLiveStream();
                                // The fetch itself starts in onPrepareDialog, which reads
                                // pendingItem when the progress dialog is shown.
                                pendingItem = item;
                                showDialog(TRACK_INFORMATION_REQUEST_DIALOG_ID);
                            }
                        }

                        break;
                    }

                    case 11: {
                        // Download and play.
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    // A bound cache service is called directly; otherwise the
                                    // DOWNLOAD intent starts it. AUTOPLAY is true here and false
                                    // for download-only (group 12).
                                    audioCacheService.download(item.uri, false, true);
                                } else {
                                    Intent intent = new Intent(
                                            "com.gallavo.naruto.ringtones.offline.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.gallavo.naruto.ringtones.offline.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.gallavo.naruto.ringtones.offline.extra.AUTOPLAY", true);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }

                        break;
                    }

                    case 12: {
                        // Download only.
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(item.uri, false, false);
                                } else {
                                    Intent intent = new Intent(
                                            "com.gallavo.naruto.ringtones.offline.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.gallavo.naruto.ringtones.offline.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.gallavo.naruto.ringtones.offline.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }

                        break;
                    }

                    case 13: {
                        // Cancelling needs a bound cache service; without one, nothing happens.
                        if (playlist != null && audioCacheService != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null) {
                                audioCacheService.cancelDownload(item.uri);
                            }
                        }

                        break;
                    }

                    // Both groups play the chosen track.
                    case 14:
                    case 15: {
                        playTrack(trackIndex);

                        getEventName();
                        getActivityTitleForAnalytics();

                        break;
                    }

                    case 16: {
                        // Pause the item if it is the current track.
                        if (audioService != null && playlist != null) {
                            // This acts only when the row is the current track of the list the
                            // service plays. Other rows are ignored.
                            boolean itemIsCurrentTrack =
                                    playlist.isSameAs(audioService.getPlaylist()) &&
                                            playlist.isCurrentIndex(trackIndex);
                            if (itemIsCurrentTrack) {
                                audioService.resumePosition = 0;
                                audioService.setAutoStart(false);

                                Intent intent = new Intent(audioService.getPauseAction(),
                                        null, this, audioService.getClass());
                                startService(intent);
                            }
                        }

                        break;
                    }

                    case 17: {
                        // Stop the item if it is the current track.
                        if (audioService != null && playlist != null) {
                            boolean itemIsCurrentTrack =
                                    playlist.isSameAs(audioService.getPlaylist()) &&
                                            playlist.isCurrentIndex(trackIndex);
                            if (itemIsCurrentTrack) {
                                audioService.resumePosition = 0;
                                audioService.setAutoStart(false);

                                Intent intent = new Intent(audioService.getStopAction(),
                                        null, this, audioService.getClass());
                                startService(intent);
                            }
                        }

                        break;
                    }

                    case 18: {
                        // Reset the position of the item.
                        if (audioService != null && playlist != null) {
                            boolean itemIsCurrentTrack =
                                    playlist.isSameAs(audioService.getPlaylist()) &&
                                            playlist.isCurrentIndex(trackIndex);

                            if (itemIsCurrentTrack) {
                                audioService.resumePosition = 0;
                                audioService.setAutoStart(false);
                                audioService.seekTo(0);

                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(
                                            playlist.uriAt(trackIndex), 0);
                                }

                                // From here on, itemIsCurrentTrack means "position was reset",
                                // which decides the adapter refresh below.
                                itemIsCurrentTrack = true;
                            } else {
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(
                                            playlist.uriAt(trackIndex), 0);
                                    itemIsCurrentTrack = true;
                                } else {
                                    itemIsCurrentTrack = false;
                                }
                            }

                            // If the position was changed, notify the adapter so that it updates the screen.
                            if (itemIsCurrentTrack) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }

                        break;
                    }

                    case 19: {
                        // Delete the cached file.
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCachedFile(item.uri);
                                } else {
                                    Intent intent = new Intent(
                                            "com.gallavo.naruto.ringtones.offline.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.gallavo.naruto.ringtones.offline.extra.FROM_URI", item.uri);
                                    startService(intent);
                                }
                            }
                        }

                        break;
                    }

                    default:
                        // Unknown groups return the superclass result directly, without setting
                        // itemHandled.
                        return super.onContextItemSelected(menuItem);
                }

                itemHandled = true;
            }
            else {
                itemHandled = super.onContextItemSelected(menuItem);
            }

        return itemHandled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the basic UI.
        setToolbarTitle(R.string.Audio322600_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id the inflated root has in its own layout instead of replacing it.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Try to connect up the "Play" button.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Try to connect up the "Pause" button.
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Try to connect up the "Previous" button.
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Try to connect up the "Next" button.
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Try to connect up the "Shuffle" indicator.
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }

        // Try to connect up the "Repeat" indicator.
        indicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler. recyclerView is used later without null checks.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // Tell the system that item changes do not change the size of the list.
        recyclerView.setHasFixedSize(true);

        // Attach a layout manager.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // appNameResId stays -1 until resolved here; the share fallbacks read it.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // True if the playlist should be loaded regardless of its age.
        boolean refreshRequested;
        // These keys must match onSaveInstanceState exactly, including "LastBad7Html" as spelled.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending fetch or an open info dialog counts as a refresh request, which loads the
            // playlist with a maximum age of 0 below.
            refreshRequested = pendingItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore the status text.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }
        else {
            refreshRequested = false;
        }

        pendingRefresh = false;

        // A manager that already holds a list keeps it. Otherwise the list is loaded from its
        // file, or built.
        if (!Audio322600_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio322600_track_types, R.array.Audio322600_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Load the saved playlist if it is less than a day old.
                loadPlaylist((!showingTrackInfo && !refreshRequested) ?
                        Audio322600_PlaylistManager.ONE_DAY_IN_MILLISECS : 0L);
            }
            else {
                // Lists that cannot be expanded are built synchronously from the resource arrays
                // and shown at once, without the manager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio322600/playlist_798648_671848_322600";
                builder = builder.fromResources(this,
                        R.array.Audio322600_track_files,
                        R.array.Audio322600_track_titles,
                        R.array.Audio322600_track_descriptions,
                        R.array.Audio322600_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                    playlist = builder.build();
                refreshList();
            }
        }
        else {
            // The playlist manager still holds a playlist.
            if (savedInstanceState == null) {
                // Only a fresh start recomputes these flags; after a restore, the saved values
                // stand.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio322600_track_types, R.array.Audio322600_track_files);
            }

            // An expansion that is still running shows its progress.
            if (Audio322600_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys change the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 selects the theme colors until a toolbar swatch arrives.
        applyToolbarColors(-1);
    }

    /**
     * Creates the track info dialog and the progress dialog shown
     * while the track info is obtained.
     * @param id - the identifier of the dialog to create.
     * @return dialog to show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG_ID: {
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Both ways of closing reset showingTrackInfo. That flag decides
                                // whether onPrepareDialog fills the view and whether the scroll
                                // position is saved.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case TRACK_INFORMATION_REQUEST_DIALOG_ID: {
                ProgressDialog pDialog = new ProgressDialog(this);
                dialog = pDialog;
                pDialog.setMessage(getString(R.string.getting_track_info));
                pDialog.setIndeterminate(true);
                pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        // Cancel the current task if one has already been created.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;

                            removeDialog(TRACK_INFORMATION_REQUEST_DIALOG_ID);

                        }
                    }
                });

                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Creates the options menu.
     * @param menu - the menu in which to add items.
     * @return true if the menu options should be shown, false otherwise.
     */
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
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Keep the refresh item so its progress can be shown.
        if (needRefreshAction) {
            // showRefreshProgress needs refreshMenuItem. A progress request made before the menu
            // existed is replayed here.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                showRefreshProgress();
            }
        }
        else {
            // Without a refresh action, progress requests are only remembered in refreshAnimating.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stop the pending task if it was running.
        if (pendingTask != null) {
            // A fetch that is still running is cancelled with interruption allowed.
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;

        audioService = null;

    }

    /**
     * Called when an options item is selected by the user.
     * @param menuItem The selected menu item.
     * @return True to accept the event, false to pass it on.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean itemHandled = true;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                break;
            }

            case R.id.refresh: {
                // Save the list position and expand the playlist again.
                saveListState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    itemHandled = false;
                }

                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    itemHandled = false;
                }

                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    itemHandled = false;
                }

                break;
            }

            case R.id.share: {
                // Get the text to share.
                String title = "";
                // With a track loaded, the share text is the service's now-playing text plus a
                // remote track's URI. Otherwise it is the label of the list's current item. An
                // empty result falls back to the app name.
                if (audioService != null && audioService.isTrackLoaded()) {
                    String currTrackTitle = audioService.getNowPlayingText();
                    if (currTrackTitle != null &&
                            currTrackTitle.length() > 0 &&
                            !currTrackTitle.equals(getString(R.string.no_track))) {
                        title = getString(R.string.
                                listening_to, currTrackTitle);
                    }

                    // If there's a currently playing track, add its data.
                    AudioItem currTrack =
                            audioService.getCurrentItem();
                    if (currTrack != null && currTrack.isRemote()) {
                        if (title.length() > 0) {
                            title += " ";
                        }

                        title += currTrack.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = buildTrackLabel(playlist.getCurrentItem());
                }

                if (title.length() == 0) {
                    title = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appNameResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(shareIntent);

                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // This returns false after switching, so the superclass also sees the item.
                itemHandled = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                itemHandled = false;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }

                break;
            }

            default: {
                itemHandled = false;
                break;
            }
        }

        // Items not handled here go to the superclass.
        return itemHandled ||
                super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Save the current list state.
        saveListState();

        // This is reset on every pause. onRetainCustomNonConfigurationInstance sets it again when
        // the instance is kept across a configuration change.
        configRetained = false;
    }

    /**
     * Fills the track info dialog, or starts the task that obtains the
     * track info when the progress dialog is shown.
     * @param id - the dialog id.
     * @param dialog - the dialog that's being prepared.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG_ID) {
            // Each section (artist, album, year, stream, description) shows its heading, line and
            // text only when its string is non-empty.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    }
                    else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // If possible, restore the track info's scroll position.
                        final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // The scroll is posted so it runs after layout.
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == TRACK_INFORMATION_REQUEST_DIALOG_ID) {
            // Start the task that obtains the track info.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams fetch stream metadata unless the URI equals lastBadHtml. In that
                // case the dialog opens at once with empty data.
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        pendingItem = item;

                        // Fetch the stream metadata.
                        Downloader task = new Downloader(new TrackDownloadListener(this, item));
                        pendingTask = task;
                        task.execute(new String[] {item.uri});
                    }
                    else {
                        showTrackInfo(item, DownloadResult.empty());
                    }
                }
                else {
                    pendingItem = item;

                    TrackInfoListener callback = new TrackInfoCallback(this, item);
                    // Assets are opened from the playlist's audio folder when one is set. Example:
                    // folder "sounds" and URI "a.mp3" give "sounds/a.mp3". This relies on playlist
                    // being non-null.
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                        pendingTask = task;

                        // Read the info from the asset file.
                        try {
                            String assetFilename = item.uri;
                            String audioFolder = playlist.folder;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                assetFilename = audioFolder + "/" + assetFilename;
                            }

                            task.execute(new AssetFileDescriptor[] {getAssets().openFd(assetFilename)});
                        } catch (IOException e) {
                            e.printStackTrace();

                            // Clear out the pending values.
                            pendingTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new ShowTrackInfoRunnable(this, item));
                            }
                        }
                    }
                    else {
                        CacheTrackInfoTask task = new CacheTrackInfoTask(callback);
                        pendingTask = task;

                        task.execute(new String[] {item.uri});
                    }
                }
            }
            else {
                // With no pending item, the progress dialog closes and a toast tells the user.
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            }

        }
    }

    /**
     * Checks the current shuffle and repeat modes in the options menu.
     * @param menu - the options menu object.
     * @return true to display the menu, false to suppress it for this window.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Get the menu item for shuffle mode.
        MenuItem shuffleMode = menu.
                findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu submenu = shuffleMode.getSubMenu();
            if (submenu != null) {
                // Check the right item in the submenu.
                MenuItem item = submenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMode = menu.
                findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu submenu = repeatMode.getSubMenu();
            if (submenu != null) {
                // Get the current state.
                Playlist.RepeatMode playlistMode = getRepeatMode();

                // Check the right item in the submenu.
                MenuItem item = null;
                switch (playlistMode) {
                    case OFF: {
                        item = submenu.findItem(R.id.repeat_mode_off);
                        break;
                    }

                    case ONE_TRACK: {
                        item = submenu.findItem(R.id.repeat_mode_single);
                        break;
                    }

                    case ALL_TRACKS: {
                        item = submenu.findItem(R.id.repeat_mode_all);
                        break;
                    }

                    default: {
                        item = submenu.findItem(R.id.repeat_mode_off);
                        break;
                    }
                }

                if (item != null) {
                    item.setChecked(true);
                }
            }

        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Callback for the result from requesting permissions.
     * @param requestCode - the request code passed to ActivityCompat.requestPermissions().
     * @param permissions - the requested permissions.
     * @param grantResults - the grant results for the corresponding permissions.
     */
    @Override
    public
    void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
            // Request codes are the same 1, 2 and 3 as the context-menu groups. The track comes
            // from pendingTrackIndex because the result carries none. The pending fields are
            // cleared after the switch whatever the outcome, including a denial.
            switch (requestCode) {
                case 1: {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                }

                case 2: {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                }

                case 3: {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                }

                default:
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    break;
            }

        // Clear out the pending operation.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

            // Only expandable lists are refreshed. EXPANDED is rebuilt; SAVED is reloaded if under
            // a day old (86,400,000 ms); other statuses leave the list as it is.
            if (playlistExpandable) {
                AdHelper.resume();

                PlaylistStatus status = Audio322600_PlaylistManager.readStatus(this);
                if (status == PlaylistStatus.EXPANDED) {
                    expandPlaylist();
                }
                else if (status == PlaylistStatus.SAVED) {
                    // Load the saved playlist if it is less than a day old.
                    loadPlaylist(Audio322600_PlaylistManager.ONE_DAY_IN_MILLISECS);
                }
            }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the state of this activity.
     * @param savedInstanceState - the Bundle object that this method will populate with the
     *                           activity's state information.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Track info-related features.
        if (pendingItem != null) {
            // This is saved only while a fetch is pending. onCreate treats its presence as a
            // refresh request.
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html",
                lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // If the track info dialog is open, save its scroll position.
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);

        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Remember status text.
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds to the audio service and registers the broadcast receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the service.
        if (!serviceBound && !bindRequested) {
            // bindRequested stays true until onStop unbinds, so onStart and playTrack do not bind
            // twice.
            bindRequested = true;

            Intent intent = new Intent("com.gallavo.naruto.ringtones.offline.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.gallavo.naruto.ringtones.offline.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Listen for broadcasts from the service.
        if (audioServiceReceiver == null) {
            // Receivers are created once per start and dropped in onStop, so each registerReceiver
            // is paired with one unregisterReceiver.
            IntentFilter filter = new IntentFilter("com.gallavo.naruto.ringtones.offline.broadcast.STATE_CHANGED");
            filter.addAction("com.gallavo.naruto.ringtones.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.gallavo.naruto.ringtones.offline.broadcast.POSITION_CHANGED");
            filter.addAction("com.gallavo.naruto.ringtones.offline.broadcast.TRACK_CHANGED");
            filter.addAction("com.gallavo.naruto.ringtones.offline.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            // Register the receiver.
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.gallavo.naruto.ringtones.offline.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.gallavo.naruto.ringtones.offline.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            // Register the receiver.
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.gallavo.naruto.ringtones.offline.Audio322600.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.gallavo.naruto.ringtones.offline.Audio322600.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.gallavo.naruto.ringtones.offline.Audio322600.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.gallavo.naruto.ringtones.offline.Audio322600.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.gallavo.naruto.ringtones.offline.Audio322600.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            // Register the receiver.
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Start the seek bar progress updating.
        updateSeekBar();
    }

    /**
     * Saves the playlist, unbinds from the service and unregisters
     * the broadcast receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The expandable list is saved unless the manager already reports it saved.
        if (playlistExpandable && !Audio322600_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stop the cache sync task if it's running.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the service, also while the bind is still pending.
        if (serviceBound || bindRequested) {
            // bindRequested is reset too, so the next onStart binds again.
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // The blink starts again when the next start connects to a paused service.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Unhook the broadcast receivers.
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

        // Let go of the references.
        trackTitleView = null;
        // updateSeekBar looks the seek bar up again on the next start.
        seekBar = null;
        stopRefreshProgress();
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Shows the refresh progress on the refresh action, or remembers
     * to do so once the action is ready.
     */
    private void showRefreshProgress() {
        // Without the menu item, refreshAnimating remembers the request. onCreateOptionsMenu
        // applies it, and the flag is saved across recreation.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        }
        else {
            refreshAnimating = true;
        }
    }

    /**
     * Stops the refresh progress on the refresh action.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshAnimating = false;
    }

    /**
     * Updates the state of the seekbar. This method should only be
     * called on the UI thread.
     */
    private void updateSeekBar() {
        // The seek bar is looked up afresh on every call, since onStop drops the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // It is disabled unless the service plays this activity's list, so dragging cannot
            // seek another list's track.
            if (audioService == null ||
                    !isCurrentPlaylistPlaying()) {
                // Disable the seekbar.
                seekBar.setEnabled(false);
            }
            else {
                seekBar.setEnabled(true);
                // The maximum is the track duration. A position or duration of -1 shows as "0:00".
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(
                            audioService.getDuration());

                    // The title is set only when the view reference was cleared, as playTrack and
                    // onStop do.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int value = audioService.getCurrentPosition();
                    if (value != -1) {
                        seekBar.setProgress(value);
                        setCurrentTimeText(TimeFormatter.format(value));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    value = audioService.getDuration();
                    if (value != -1) {
                        setTotalTimeText(TimeFormatter.format(value));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    // Start the progress updater.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // If the user dragged the slider, seek the player and update the time text.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Make sure the correct play/pause button
                // is showing based on the state of the service.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    // The handler used to run UI updates posted by callbacks.
    private final Handler handler = new Handler();

    private CacheSyncTask cacheSyncTask;

    // Whether the various context menu items are on.
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    // True if the share item is shown as an action.
    private boolean showShareAction = true;
}
