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
        Audio317421Test.Host host = new Audio317421Test.Host();
        MainActivity main = host.startMainScreen();
        ListView entries = main.findViewById(R.id.entries);
        System.out.println("Main screen:");
        for (int i = 0; i < entries.getCount(); i++) {
            System.out.println("  " + entries.getItemAtPosition(i));
        }

        Audio317421 screen = host.open(main, 0);
        RecyclerView tracks = screen.findViewById(R.id.recycler);
        System.out.println(screen.getSupportActionBar().getTitle() + ":");
        for (int i = 0; i < tracks.getAdapter().getItemCount(); i++) {
            System.out.println("  " + ((TextView) Audio317421Test.Host.row(screen, i)).getText());
        }

        host.tap(Audio317421Test.Host.row(screen, 0));
        System.out.println("Now playing: " + Audio317421Test.Host.text(screen, R.id.track_title));
    }
}
