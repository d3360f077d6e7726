/*
 * One global gate: it returns true and restarts the timer only after more than interval ms, e.g.
 * interval 500 rejects a call 300 ms later.
 */
package uninstall.util;

public class ThrottleUtil {
    static public long lastTriggerTime = 0;

    static public boolean isIntervalElapsed(long interval) {
        long now = System.currentTimeMillis();
        long diff = Math.abs(now - lastTriggerTime);
        if (diff > interval) {
            lastTriggerTime = now;
            return true;
        }
        return false;
    }
}
