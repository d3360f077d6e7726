package api.upd;

import android.app.Activity;

/**
 * Stand-in for an outside app-update SDK hook (api.upd.UpdateChecker) that the home screen
 * attaches to itself. No store can be asked here, so no update is ever offered.
 */
public class UpdateChecker {
    public static void attach(Activity activity) {
    }
}
