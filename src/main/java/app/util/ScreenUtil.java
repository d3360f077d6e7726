package app.util;

import android.app.Activity;
import android.view.WindowManager;

/**
 * Window-level screen settings of a running screen.
 */
public class ScreenUtil {

    /**
     * Keeps the screen on while a long task (compression, export) runs, or lets it sleep again.
     */
    public static void keepScreenOn(Activity activity, boolean on) {
        if (activity == null) return;
        if (on) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}
