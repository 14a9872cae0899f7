package com.miritix.alanjackson;

import java.util.Locale;

/**
 * Player times as the controls show them.
 */
final class TimeFormatter {
    private TimeFormatter() { }

    /** Milliseconds as m:ss, or h:mm:ss from an hour on; 61000 gives "1:01". */
    static String format(int milliseconds) {
        int seconds = Math.max(milliseconds, 0) / 1000;
        if (seconds >= 3600)
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
