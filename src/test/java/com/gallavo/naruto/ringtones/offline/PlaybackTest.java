/*
 * Checks two playback helpers on the Robolectric main looper: TimeFormatter turning milliseconds
 * into minutes and two-digit seconds, and BlinkHandler calling its callback on a timer until
 * stopped.
 */
package com.gallavo.naruto.ringtones.offline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    @Test
    public void timeFormatterShowsMinutesAndPaddedSeconds() {
        assertEquals("0:00", TimeFormatter.format(0));
        // 7999 ms gives 0:07, so seconds are truncated, not rounded.
        assertEquals("0:07", TimeFormatter.format(7999));
        assertEquals("10:05", TimeFormatter.format(605000));
    }

    @Test
    public void blinkHandlerStartedTwiceTicksInOneLoopUntilStopped() {
        AtomicInteger ticks = new AtomicInteger();
        BlinkHandler blinker = new BlinkHandler(ticks::incrementAndGet);
        blinker.start();
        // A second start must not begin a second loop; after 1000 ms the count of 2 is that of a
        // single loop.
        blinker.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(2, ticks.get());
        blinker.stop();
        // Once stopped, another second of looper time adds no ticks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(2, ticks.get());
    }
}
