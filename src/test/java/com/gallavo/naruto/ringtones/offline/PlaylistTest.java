/*
 * Tests Playlist as a screen builds it from its resource arrays without the manager: navigation
 * under each repeat and shuffle mode, the three kinds of comparison, and the rows and callbacks of
 * PlaylistAdapter. Each build call uses a new activity and expander, so two builds for one screen
 * give separate objects with equal content.
 */
package com.gallavo.naruto.ringtones.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /** A screen's list as the screen builds it without the manager. */
    private static Playlist build(String screen) {
        // A new activity per call serves as the context for resolving the arrays.
        Activity context = Robolectric.setupActivity(Activity.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.id = "Audio" + screen + "/playlist";
        return expander.fromResources(context, array(context, screen, "files"), array(context, screen, "titles"),
                array(context, screen, "descriptions"), array(context, screen, "types")).build();
    }

    private static int array(Activity context, String screen, String kind) {
        // Resolves "Audio<screen>_track_<kind>", for example "Audio322600_track_files";
        // getIdentifier returns 0 if no such array exists.
        return context.getResources().getIdentifier("Audio" + screen + "_track_" + kind, "array", context.getPackageName());
    }

    @Test
    public void nextAndPreviousFollowTheRepeatAndShuffleModes() {
        Playlist playlist = build("322600");
        List<Integer> steps = new ArrayList<>();
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            playlist.repeatMode = mode;
            // Each mode starts from index 0 and records four indices, in the order of values().
            playlist.setCurrentIndex(0);
            playlist.next(Playlist.AdvanceReason.MANUAL);
            steps.add(playlist.getCurrentIndex());
            playlist.next(Playlist.AdvanceReason.MANUAL);
            steps.add(playlist.getCurrentIndex());
            playlist.next(Playlist.AdvanceReason.MANUAL);
            steps.add(playlist.getCurrentIndex());
            playlist.previous();
            steps.add(playlist.getCurrentIndex());
        }
        // OFF and ONE_TRACK leave no current track past the end; ALL_TRACKS wraps around.
        assertEquals("[1, -1, 0, -1, 1, -1, 0, -1, 1, 0, 1, 0]", steps.toString());

        // In SHUFFLE mode a round of next visits every track once and comes back.
        Playlist shuffled = build("317421");
        shuffled.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        shuffled.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        shuffled.shuffle();
        Set<Integer> visited = new HashSet<>();
        // Three steps must give three distinct indices and end on index 0.
        for (int i = 0; i < 3; i++) {
            shuffled.next(Playlist.AdvanceReason.MANUAL);
            visited.add(shuffled.getCurrentIndex());
        }
        assertEquals(3, visited.size());
        assertEquals(0, shuffled.getCurrentIndex());
    }

    @Test
    public void comparisonsTellSamePlaylistEqualListAndSameOrderApart() {
        Playlist playlist = build("317421");
        Playlist reloaded = build("317421");
        Playlist other = build("322600");

        assertTrue(playlist.isSameAs(reloaded));
        assertFalse(playlist.isSameAs(other));
        assertFalse(playlist.isSameAs(null));

        // The cast selects the sameSource overload taking Object.
        assertTrue(playlist.sameSource((Object) reloaded));
        // Moving only the current index makes sameSource false, so it compares position as well as
        // content.
        reloaded.setCurrentIndex(1);
        assertFalse(playlist.sameSource((Object) reloaded));
        assertFalse(playlist.sameSource((Object) other));

        assertTrue(playlist.hasSameOrder(reloaded));
        assertFalse(playlist.hasSameOrder(other));
    }

    @Test
    public void adapterShowsTitlesMarksTheCurrentRowAndReportsTapsAndLongPresses() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        Playlist playlist = build("322599");
        playlist.setCurrentIndex(1);
        final List<String> calls = new ArrayList<>();
        PlaylistAdapter.OnItemSelectedListener selected = position -> calls.add("selected " + position);
        PlaylistAdapter.OnItemLongClickListener menu = (contextMenu, position) -> calls.add("menu " + position);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // The fourth argument is null; the row layout is the one for screen 322599.
        list.setAdapter(new PlaylistAdapter(activity, selected, menu, null, R.layout.audio_list_row_audio322599));
        activity.setContentView(list);
        ((PlaylistAdapter) list.getAdapter()).setPlaylist(playlist);
        // Measuring and laying out makes the RecyclerView create its row views; 800 px of height
        // fits both rows.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);

        assertEquals(2, list.getChildCount());
        // In this row layout the row view itself is the TextView.
        assertEquals("Ringtone 2", ((TextView) list.getChildAt(1)).getText().toString());
        assertFalse(list.getChildAt(0).isActivated());
        assertTrue(list.getChildAt(1).isActivated());
        // A position past the end gives null rather than throwing.
        assertEquals(null, ((PlaylistAdapter) list.getAdapter()).getItem(2));

        list.getChildAt(1).performClick();
        list.getChildAt(0).performLongClick();
        // Taps and long presses reach the two listeners in the order made, with their positions.
        assertEquals("[selected 1, menu 0]", calls.toString());
    }
}
