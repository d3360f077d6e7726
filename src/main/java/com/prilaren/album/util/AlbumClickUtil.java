/*
 * Debounces taps: returns true and records the time only when more than interval milliseconds have
 * passed since the last accepted tap.
 */
package com.prilaren.album.util;

public class AlbumClickUtil {

    private static long lastClickTime;

    public static boolean singleClick(long interval) {
        long time = System.currentTimeMillis();
        if (Math.abs(time - lastClickTime) > interval) {
            lastClickTime = time;
            return true;
        }
        return false;
    }
}
