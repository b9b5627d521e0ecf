package com.cydevia.lagudadali;

import java.util.Locale;

/** Formats playback times. */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** Milliseconds as minutes and seconds, e.g. 83000 as "1:23". */
    public static String format(int milliseconds) {
        int seconds = Math.max(milliseconds, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
