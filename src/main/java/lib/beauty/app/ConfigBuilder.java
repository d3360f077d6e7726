package lib.beauty.app;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.provider.Settings;

import lib.common.InitConfig;

/**
 * Builds the start-up settings from the app itself: its package, name, device id and debug flag.
 */
public class ConfigBuilder {

    public static InitConfig build(Context context) {
        InitConfig config = new InitConfig();
        config.appKey = context.getPackageName();
        config.channel = "google_play";
        config.userId = String.valueOf(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        config.feedbackKey = String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
        config.debugMode = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        return config;
    }
}
