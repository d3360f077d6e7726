package app.beauty.menu;

import android.app.Activity;

import app.util.ThreadUtils;

public class ActivityPoller {

    public static void start() {
        waitForActivity(0);
    }

    public static void processActivities() {
        ActivityStack.addCallback(activity -> checkActivity(activity));
    }

    // Inspects the activity's state; takes no action either way.
    public static void checkActivity(Activity activity) {
        if (!activity.isDestroyed() && activity.isFinishing()) return;
    }

    // Retries up to 100 times, 50 ms apart, until a live top activity is available.
    public static void waitForActivity(int n) {
        // Calls with n from 0 through 100 run, so there are at most 101 checks. Only the first,
        // with n = 0, is scheduled without delay.
        if (n > 100) return;
        ThreadUtils.runDelayed(() -> {
            Activity activity = ActivityStack.getTopActivity();
            if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
                checkActivity(activity);
                // Reached only when a live top activity ends the retry chain.
                processActivities();
            } else {
                waitForActivity(n + 1);
            }
        }, n > 0 ? 50L : 0L);
    }
}
