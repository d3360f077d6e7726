package app.util;

import android.util.Log;
import android.widget.Toast;

/**
 * Short messages: show() tells the user in a toast, log() and d() write to the log.
 */
public class Logger {
    private static final String TAG = "Logger";

    public static void show(String message) {
        ThreadUtils.runOnUiThread(() -> Toast.makeText(AppContextHolder.context, message, Toast.LENGTH_SHORT).show());
    }

    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void d(String message) {
        Log.d(TAG, message);
    }
}
