/*
 * Lazily created singleton holding the system Vibrator, taken from AppContextHolder.context, which
 * must be set before first use.
 */
package app.util;

import android.content.Context;
import android.os.Vibrator;

import app.util.AppContextHolder;

public class VibratorHelper {
    public static VibratorHelper instance;

    public Vibrator vibrator;

    public VibratorHelper() {
        Context context = AppContextHolder.context;
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public static VibratorHelper getInstance() {
        if (instance == null) {
            synchronized (VibratorHelper.class) {
                if (instance == null) {
                    instance = new VibratorHelper();
                }
            }
        }
        return instance;
    }

    /**
     * The service is fetched again if still null; cancel stops any vibration in progress so the
     * new duration replaces it.
     */
    public void vibrate(long milliseconds) {
        if (vibrator == null) {
            Context context = AppContextHolder.context;
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        }

        if (vibrator != null) {
            vibrator.cancel();
            vibrator.vibrate(milliseconds);
        }
    }
}
