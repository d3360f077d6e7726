package goo.gle;

import android.app.Activity;

/**
 * Stand-in for an outside SDK hook (goo.gle.Lo) that the home screen calls before it builds its
 * views. The SDK can't be had here, so nothing is shown.
 */
public class Lo {
    public static void show(Activity activity) {
    }
}
