package app.util;

import android.content.Context;

/**
 * The application context for code that has none at hand. AppInitializer sets it at start-up.
 */
public class AppContextHolder {
    public static Context context;
}
