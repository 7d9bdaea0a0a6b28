/*
 * Simulates the device and Android host for screen tests. The constructor fixes one duration and
 * one set of tags for every track and binds AudioService directly. settle is the central loop: it
 * idles the main looper, delivers each started-service intent to one kept instance with a rising
 * start id, and drains an IntentService's worker looper. await repeats settle in real time until a
 * condition holds, and every user action ends with settle. open records the screen and its
 * lifecycle that the view helpers read, so it must run before list, row, text, shows, tap by id or
 * menu.
 */
package com.gallavo.naruto.ringtones.offline;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the host's part for the screen tests and StartApp: the device's decoder (ShadowMediaPlayer and
 * the tag reader) and storage, Android delivering the app's bind and start requests to its services,
 * and the user, who opens a screen from the main screen, taps, picks menu entries and grants requests.
 */
final class ScreenHost {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created at once because its binder is registered for binding in the constructor and its
     * instance is put in services.
     */
    final ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
    /** One instance of each started service, as Android keeps them. */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Rises across all services, so every startCommand gets a new id.
     */
    private int startId;
    /**
     * Set by open; helpers that look up views fail with a null screen before that.
     */
    private Activity screen;
    /** The open screen's lifecycle, which Android drives as the user leaves it and comes back. */
    ActivityController<? extends Activity> lifecycle;

    /** Every track lasts trackMillis and carries the same tags. */
    ScreenHost(int trackMillis) {
        // Every data source reports a duration of trackMillis and a preparation delay of 100 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(trackMillis, 100));
        // Maps every file descriptor to the key "track" that tag fills.
        DataSource.setFileDescriptorTransform((fd, offset) -> "track");
        tag("2024");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registered first, so started intents for AudioService go to this bound instance instead
        // of a new one.
        services.put(AudioService.class.getName(), audio);
        // A bindService call for AudioService receives the binder this instance returns from its
        // one onBind call.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.get().onBind(new Intent(app, AudioService.class)));
    }

    /**
     * Stores the three tags under "track"; a later call with another year overwrites the year that
     * later reads see.
     */
    void tag(String year) {
        ShadowMediaMetadataRetriever.addMetadata("track", METADATA_KEY_ALBUM, "Ringtones");
        ShadowMediaMetadataRetriever.addMetadata("track", METADATA_KEY_ARTIST, "Tone generator");
        ShadowMediaMetadataRetriever.addMetadata("track", METADATA_KEY_YEAR, year);
    }

    /** Runs the main thread and hands each started service its intent until all is done. */
    void settle() {
        idle();
        // Idles after each intent, so work it posted runs and services it started join the queue
        // before the next poll.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            ServiceController<? extends Service> service = service(intent);
            service.withIntent(intent).startCommand(0, ++startId);
            // Only an IntentService has the worker looper read reflectively from its
            // mServiceLooper field.
            if (service.get() instanceof IntentService) {
                // Its worker thread handles the intent; wait until it has.
                shadowOf(ReflectionHelpers.<Looper>getField(service.get(), "mServiceLooper")).idle();
            }
        }
    }

    private ServiceController<? extends Service> service(Intent intent) {
        String name = intent.getComponent().getClassName();
        if (!services.containsKey(name)) {
            try {
                // The first intent for a class builds and creates it with that intent; an unknown
                // class fails the test as an AssertionError.
                services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        return services.get(name);
    }

    private static void idle() {
        // Each call advances the simulated clock by 200 ms, running tasks posted that far ahead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** Settles until the condition holds, giving the app's background tasks real time. */
    void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 10 s of real time in 10 ms steps, with each round also advancing the looper by 200
        // ms or more of simulated time.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            settle();
            if (condition.getAsBoolean()) {
                return;
            }
        }
        fail("the screen did not get there");
    }

    MainActivity startMainScreen() {
        // setup takes the main screen through create, start and resume before settling its startup
        // work.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return main;
    }

    <S extends Activity> S open(Class<S> screen, int title) {
        return open(startMainScreen(), screen, title);
    }

    /** Taps the main screen's entry of the screen, which bears its title, and starts the screen it asks for. */
    <S extends Activity> S open(MainActivity main, Class<S> screen, int title) {
        ListView entries = main.findViewById(R.id.entries);
        // The entry's position is the screen class's index in R.array.main_screen_classes; the
        // next assertion checks that the list shows the title at that position.
        int entry = Arrays.asList(app.getResources().getStringArray(R.array.main_screen_classes)).indexOf(screen.getName());
        assertEquals(app.getString(title), entries.getItemAtPosition(entry).toString());
        shadowOf(entries).performItemClick(entry);
        // The tap must have started exactly the requested screen class.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Built from the started intent, so the screen receives the extras the main screen put in
        // it.
        ActivityController<S> controller = Robolectric.buildActivity(screen, intent).setup();
        S opened = controller.get();
        this.lifecycle = controller;
        this.screen = opened;
        settle();
        return opened;
    }

    RecyclerView list() {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Exact 480x800 specs, then layout, make the RecyclerView bind rows for the adapter's
        // current data on every call.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    View row(int index) {
        // findViewHolderForAdapterPosition returns null for a position with no laid-out row, which
        // would make this throw.
        return list().findViewHolderForAdapterPosition(index).itemView;
    }

    /** The titles of the rows the list shows. */
    List<String> titles() {
        RecyclerView list = list();
        List<String> titles = new ArrayList<>();
        // Only rows laid out within the 800 px are counted, not the whole playlist.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.audio_list_row_title)).getText().toString());
        }
        return titles;
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    boolean shows(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Whether the current time blinks: its visibility changes within one blink interval. */
    boolean blinks() {
        View time = screen.findViewById(R.id.time_current);
        int before = time.getVisibility();
        // Advances 500 ms of looper time; a changed visibility counts as blinking.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return time.getVisibility() != before;
    }

    void tap(View view) {
        view.performClick();
        settle();
    }

    void tap(int id) {
        tap(screen.findViewById(id));
    }

    void menu(int id) {
        // Picks the entry from the screen's options menu.
        shadowOf(screen).clickMenuItem(id);
        settle();
    }

    /** Long-presses a row and picks the entry with that title from the context menu the screen fills. */
    void contextMenu(int index, int title) {
        // Builds the menu without a real long press; createContextMenu has the row ask its screen
        // to fill it.
        ContextMenu menu = new ContextMenuBuilder(screen);
        row(index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Entries are matched by their displayed title, not by id.
            if (item.getTitle().toString().equals(screen.getString(title))) {
                assertTrue(screen.onContextItemSelected(item));
                settle();
                return;
            }
        }
        fail("no menu entry " + screen.getString(title));
    }

    /** Waits for the track-info dialog, which the screen shows once its task has read the tags. */
    Dialog trackInfo() throws InterruptedException {
        // The newest dialog may be of another type until the screen's task has finished, so this
        // waits for an AlertDialog.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return ShadowDialog.getLatestDialog();
    }

    /** The text of the share intent the screen sent. */
    String shared() {
        // Consumes the newest started activity, which must be the share.
        Intent send = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The player's preference, which every screen keeps in the same file. */
    String stored(String key) {
        // Every screen reads the same file name in private mode; the result is null if the key is
        // absent.
        return app.getSharedPreferences("com.gallavo.naruto.ringtones.offline.AudioActivity", Context.MODE_PRIVATE)
                .getString(key, null);
    }

    void writeSettings(int mode) {
        // Sets the write-settings app op for this process's uid and package, for example to
        // MODE_ALLOWED.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /** The user agrees to the request, allows the app to change system settings, and comes back. */
    void allowWriteSettings() {
        tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE));
        // The positive button must have started the system's write-settings screen for a result.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Allowed before the result arrives, so the screen sees the permission when it checks on
        // return.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // RESULT_OK for the same intent the screen started.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        settle();
    }

    /** The user allows the storage access the screen asks for. */
    void grantStorage() {
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        // Only the first permission requested is checked; all requested ones are granted.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        // The grant is delivered by calling the screen's callback directly with
        // PERMISSION_GRANTED.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        settle();
    }

    /** The title of the track that is the default sound of that type. */
    String defaultTitle(int type) {
        // The default sound URI for that type, as RingtoneManager records it.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        assertNotNull(sound);
        try (Cursor row = app.getContentResolver().query(sound, null, null, null, null)) {
            // The URI must resolve to one row whose TITLE column gives the name.
            assertTrue(row.moveToFirst());
            return row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE));
        }
    }
}
