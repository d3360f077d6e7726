/*
 * Throttles repeated actions by comparing the current wall-clock time with timestamps in static
 * fields, so every caller in the process shares the same two windows.
 */
package app.util;

public class ClickThrottle {
    public static long lastThrottledTime;
    public static long lastCheckedTime;

    /**
     * True while within intervalMs of the last accepted call, and only an accepted call moves the
     * timestamp: with interval 500 and a call accepted at 1000, calls at 1200 and 1499 are refused
     * and 1500 is accepted.
     */
    public static boolean isWithinInterval(long intervalMs) {
        long currentTimeMillis = System.currentTimeMillis();
        if (Math.abs(currentTimeMillis - lastThrottledTime) < intervalMs) {
            return true;
        } else {
            lastThrottledTime = currentTimeMillis;
            return false;
        }
    }

    public static boolean isIntervalElapsedDefault() {
        return isIntervalElapsed(100);
    }

    /**
     * Uses its own timestamp and needs strictly more than intervalMs, so with 100 a call exactly
     * 100 ms later is refused.
     */
    public static boolean isIntervalElapsed(long intervalMs) {
        long currentTimeMillis = System.currentTimeMillis();
        if (Math.abs(currentTimeMillis - lastCheckedTime) > intervalMs) {
            lastCheckedTime = currentTimeMillis;
            return true;
        } else {
            return false;
        }
    }
}
