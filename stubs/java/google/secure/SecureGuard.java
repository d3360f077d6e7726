package google.secure;

import android.app.Activity;

/**
 * Stand-in for an outside security SDK hook (google.secure.SecureGuard) that the home screen
 * attaches to itself. The SDK can't be had here, so attaching does nothing.
 */
public class SecureGuard {
    public static void attach(Activity activity) {
    }
}
