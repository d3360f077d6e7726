package lib.common.startup;

import android.app.Application;

/**
 * Marks the end of App's SDK start-up; debug tells whether the debug tools may open.
 */
public class AppStartupHelper {
    public static Application application;
    public static boolean debug;
    public static volatile boolean started;

    public static void init(boolean debugEnabled, Application app) {
        debug = debugEnabled;
        application = app;
        started = true;
    }
}
