package app.util;

import android.util.Log;

/**
 * Writes a tagged line to the log.
 */
public class LogUtil {

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }
}
