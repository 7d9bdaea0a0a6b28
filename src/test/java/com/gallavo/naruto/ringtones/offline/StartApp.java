/*
 * Drives the app with a ScreenHost and prints the main list, the first playlist screen's track
 * rows and the title shown after tapping the first row.
 */
package com.gallavo.naruto.ringtones.offline;

import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, which plays the device: opens the main screen, then the first
 * playlist screen, and plays its first track. Run it with the command in the README.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        // The host gets the same track length that Audio317421Test uses.
        ScreenHost host = new ScreenHost(Audio317421Test.TRACK_MILLIS);
        MainActivity main = host.startMainScreen();
        ListView entries = main.findViewById(R.id.entries);
        System.out.println("Main screen:");
        for (int i = 0; i < entries.getCount(); i++) {
            System.out.println("  " + entries.getItemAtPosition(i));
        }

        Audio317421 screen = host.open(main, Audio317421.class, R.string.Audio317421_activity_title);
        RecyclerView tracks = screen.findViewById(R.id.recycler);
        System.out.println(screen.getSupportActionBar().getTitle() + ":");
        for (int i = 0; i < tracks.getAdapter().getItemCount(); i++) {
            // Each row is cast to TextView, so a row layout that is not a TextView would make this
            // throw.
            System.out.println("  " + ((TextView) host.row(i)).getText());
        }

        // Tapping the first row is expected to start it, and the track_title view then shows its
        // name.
        host.tap(host.row(0));
        System.out.println("Now playing: " + host.text(R.id.track_title));
    }
}
