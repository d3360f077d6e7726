/*
 * Static helpers for repeated UI events: briefly disabling a view after a tap, time-based rate
 * limits that remember the last accepted call, and two independent on/off toggles.
 */
package app.util;

import android.app.Activity;
import android.view.View;

/**
 * UI操作节流与交替辅助
 */
public class TapGuard {

    /**
     * These are shared app-wide. Only skipSync and skipFrame are synchronized.
     */
    public static int clickCount;
    public static int toggleA;
    public static int toggleB;
    public static long lastSyncTime;
    public static long lastTickTime;
    public static long frameInterval = -1L;

    /**
     * Computed on the first call and cached: 25 ms on devices in the third performance tier,
     * otherwise 41 ms.
     */
    public static long getFrameInterval() {
        if (frameInterval == -1L) {
            boolean performanceOk = app.config.DevicePerformance.isTierThree();
            frameInterval = performanceOk ? 25L : 41L;
        }
        return frameInterval;
    }

    public static void disableViewBriefly(Activity activity, View button) {
        // Each call bumps the counter. The delayed task re-enables the view only if no later call
        // has happened, so rapid taps keep it disabled until one second after the last tap.
        int currentClick = ++clickCount;
        button.setEnabled(false);
        ThreadUtils.runUiDelayed(() -> {
            if (currentClick != TapGuard.clickCount) {
                return;
            }
            // Skips touching the view once the activity is finishing or destroyed.
            if (!activity.isDestroyed() && !activity.isFinishing()) {
                if (button != null) {
                    button.setEnabled(true);
                }
            }
        }, 1000L);
    }

    /**
     * Returns true when allowed, which is the opposite sense of skipSync.
     */
    public static boolean allowTick(long intervalMs) {
        long now = System.currentTimeMillis();
        // With intervalMs of 100, a call at 1000 ms passes, one at 1050 fails and one at 1100
        // passes. A rejected call does not move the window.
        if (now - lastTickTime < intervalMs) {
            return false;
        }
        lastTickTime = now;
        return true;
    }

    /**
     * Returns true to skip. It shares lastSyncTime with skipFrame.
     */
    public static synchronized boolean skipSync(long intervalMs) {
        long now = System.currentTimeMillis();
        if (now - lastSyncTime < intervalMs) {
            return true;
        }
        lastSyncTime = now;
        return false;
    }

    public static synchronized boolean skipFrame() {
        long now = System.currentTimeMillis();
        // Uses a fixed 41 ms window, and a call to skipSync also restarts it.
        if (now - lastSyncTime < 41L) {
            return true;
        }
        lastSyncTime = now;
        return false;
    }

    /**
     * Flips between 1 and 0 on each call, so the first call returns false, the second true, and so
     * on. alternateB keeps its own separate counter.
     */
    public static boolean alternateA() {
        toggleA += 1;
        toggleA = toggleA % 2;
        return toggleA == 0;
    }

    public static boolean alternateB() {
        toggleB += 1;
        toggleB = toggleB % 2;
        return toggleB == 0;
    }
}
