/*
 * Truncates to whole seconds, so 61999 ms gives 1:01. Minutes are not carried into hours, so
 * 3600000 ms gives 60:00.
 */
package com.gallavo.naruto.ringtones.offline;

import java.util.Locale;

/** Formats a position or duration in milliseconds as m:ss, the way the screens show times. */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    public static String format(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
