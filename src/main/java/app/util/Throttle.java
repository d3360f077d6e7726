/*
 * Global rate check: true means this call came within the interval of the last accepted call,
 * whose time is kept in lastCheckTime.
 */
package app.util;

public class Throttle {
    public static long lastCheckTime;

    public static boolean isRecentlyTriggered() {
        return checkThrottle(300L);
    }

    public static boolean checkThrottle(long intervalMs) {
        long now = System.currentTimeMillis();
        if (now - lastCheckTime < intervalMs) {
            return true;
        }
        // Only accepted calls reset the window; isRecentlyTriggered uses a 300 ms interval.
        lastCheckTime = now;
        return false;
    }

}
