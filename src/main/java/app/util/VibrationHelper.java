/*
 * Vibrates the device for a given number of milliseconds, fetching the system Vibrator once and
 * cancelling any running vibration first, so a new call restarts the vibration instead of
 * overlapping it.
 */
package app.util;

import android.content.Context;
import android.os.Vibrator;

import com.weltetec.xt.App;

public class VibrationHelper {
    public static Vibrator vibrator;

    public static void vibrateDefault() {
        vibrate(100L);
    }

    public static void vibrate(long ms) {
        if (vibrator == null) {
            vibrator = (Vibrator) App.appContext.getSystemService(Context.VIBRATOR_SERVICE);
        }
        vibrator.cancel();
        vibrator.vibrate(ms);
    }
}
