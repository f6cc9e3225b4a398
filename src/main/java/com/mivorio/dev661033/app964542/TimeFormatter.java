/*
 * Turns a millisecond count into a clock string, truncating partial seconds.
 */
package com.mivorio.dev661033.app964542;

import java.util.Locale;

/**
 * Formats a playback position for the time display.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * "m:ss" for a position in milliseconds, "h:mm:ss" from one hour on.
     */
    public static String format(int millis) {
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        // Worked example: 3725000 ms gives 3725 s, hours 1, minutes 62 % 60 = 2 and seconds 5, so
        // the result is "1:02:05".
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
