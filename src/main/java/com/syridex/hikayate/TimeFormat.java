package com.syridex.hikayate;

import java.util.Locale;

/**
 * Formats player positions for the time views.
 */
final class TimeFormat {
    private TimeFormat() {
    }

    /**
     * @param millis a position or duration in milliseconds
     * @return "m:ss", such as "0:00" for 0 and "1:05" for 65000
     */
    static String formatTime(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
