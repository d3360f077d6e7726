/*
 * Formats millisecond durations as zero-padded minutes and seconds. Minutes are not capped at 59.
 */
package com.prilaren.album.util;

public class AlbumTimeUtil {
    /**
     * 125678 gives minute 2, a remainder of 5678, second 5, mil_second 678 and a tenths digit of
     * 6, so the result is "02:05.6".
     */
    public static String parseDuration(long duration) {
        long minute = duration / 60000;
        float seconds = duration % 60000;
        long second = (long) (seconds / 1000);
        long mil_second = Math.round(seconds % 1000);

        String durationStr = "";
        durationStr += minute < 10 ? "0" + minute + ":" : minute + ":";
        durationStr += second < 10 ? "0" + second + "." : second + ".";
        durationStr += mil_second / 100;

        return durationStr;
    }

    /**
     * The same 125678 gives "02:05". Seventy minutes prints as "70:00".
     */
    public static String parseDurationMS(long duration) {
        long minute = duration / 60000;
        float seconds = duration % 60000;
        long second = (long) (seconds / 1000);
        String durationStr = "";
        durationStr += minute < 10 ? "0" + minute + ":" : minute + ":";
        durationStr += second < 10 ? "0" + second : second;
        return durationStr;
    }
}
