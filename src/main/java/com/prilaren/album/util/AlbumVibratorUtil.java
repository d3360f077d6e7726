/*
 * Plays one-shot vibrations through a Vibrator fetched from the first context passed in and kept
 * in a static field. The light and default variants differ only in their duration, 30 ms or 100
 * ms.
 */
package com.prilaren.album.util;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

public class AlbumVibratorUtil {
    private static Vibrator vibrator;

    private static final long DEFAULT_TIME = 100;
    private static final long DEFAULT_LIGHT_TIME = 30;

    public static void startLightVibrator(Context context) {
        startVibrator(context, DEFAULT_LIGHT_TIME);
    }

    public static void startVibrator(Context context, long time) {
        try {
            if (vibrator == null) {
                vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            }
            // Stops any vibration still running before the new one starts.
            vibrator.cancel();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // -1 is VibrationEffect.DEFAULT_AMPLITUDE, the device's default strength.
                VibrationEffect vibrationEffect = VibrationEffect.createOneShot(time, -1);
                vibrator.vibrate(vibrationEffect);
            } else {
                vibrator.vibrate(time);
            }
        } catch (Throwable e) {
        }
    }

    public static void startVibrator(Context context) {
        startVibrator(context, DEFAULT_TIME);
    }
}
