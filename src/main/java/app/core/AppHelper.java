package app.core;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.IOException;

import app.util.AppContextHolder;

/**
 * Holds the app's identity for its own server and CDN: resolves resource paths to URLs, names the
 * user agent, and hears of failed downloads. A failure runs the pending action, if one is set
 * (the start-up code sets one that shows the CDN error dialog).
 *
 * The server's base URL is the setting {@link #SERVER_URL_PROPERTY}, which points at a server on
 * this machine.
 */
public class AppHelper {
    public static final String SERVER_URL_PROPERTY = "app.server.url";
    public static final String DEFAULT_SERVER_URL = "http://localhost:8080/";

    /** Logs each failure when on; App turns it off. */
    public static boolean enabled = true;
    /** The release server choice, which App applies when the debug server type is 0. */
    public static boolean defaultValue = true;
    public static boolean useDefault = defaultValue;

    private static final AppHelper INSTANCE = new AppHelper();

    public String userId;
    public String appKey;
    public String channel;
    public ShaderCallback shaderCallback;
    public ShaderOptions shaderOptions;
    private volatile Runnable pendingAction;

    public static AppHelper getInstance() {
        return INSTANCE;
    }

    public void init(String userId, String appKey, String channel, ShaderCallback shaderCallback, ShaderOptions shaderOptions) {
        this.userId = userId;
        this.appKey = appKey;
        this.channel = channel;
        this.shaderCallback = shaderCallback;
        this.shaderOptions = shaderOptions;
    }

    public static String getServerUrl() {
        String url = System.getProperty(SERVER_URL_PROPERTY, DEFAULT_SERVER_URL);
        return url.endsWith("/") ? url : url + "/";
    }

    /** The URL of a file on the resource server; a leading slash in path is dropped. */
    public String getResourceUrl(boolean cdn, String path) {
        return getServerUrl() + (path.startsWith("/") ? path.substring(1) : path);
    }

    public String getUrl(boolean cdn, String path) {
        return getResourceUrl(cdn, path);
    }

    public String getFileUrl(boolean cdn, String path) {
        return getResourceUrl(cdn, path);
    }

    public String getUserAgent() {
        Context context = AppContextHolder.context;
        String app = context == null ? "app" : context.getPackageName();
        return app + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")"
                + (channel == null ? "" : " " + channel);
    }

    public void setPendingAction(Runnable action) {
        pendingAction = action;
    }

    /** code is the HTTP status, or -1 when e tells what failed. */
    public void reportDownloadError(IOException e, int code, String url) {
        onFailure("download", e, code, url);
    }

    public void reportLoadError(IOException e, int code, String url) {
        onFailure("load", e, code, url);
    }

    public void reportNetworkError(IOException e, int code, String url) {
        onFailure("network", e, code, url);
    }

    public void onRequestFailed(IOException e, int code, String tag) {
        onFailure("request", e, code, tag);
    }

    private void onFailure(String kind, IOException e, int code, String url) {
        if (enabled) {
            Log.e("AppHelper", kind + " failed (" + code + "): " + url, e);
        }
        Runnable action = pendingAction;
        if (action != null) {
            action.run();
        }
    }
}
