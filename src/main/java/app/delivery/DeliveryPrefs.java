/*
 * Keeps one-time user-flow flags in a lazily opened private preferences file: first entry, whether
 * to show the download dialog, whether each download button was clicked, and whether each asset
 * set is still on first use. Each flag has a getter that returns a default when the flag is unset.
 * Each also has a setter that writes the opposite of that default via apply, which updates memory
 * at once and writes to disk in the background. Three static booleans live only in memory.
 */
package app.delivery;

import android.content.Context;
import android.content.SharedPreferences;

import app.util.SharedPrefsManager;

public class DeliveryPrefs {
    public SharedPreferences prefs;

    public static DeliveryPrefs getInstance() {
        return InstanceHolder.getInstance();
    }

    /**
     * Holder idiom: the instance is created when InstanceHolder is first loaded, on the first
     * getInstance call, and the JVM makes that initialization thread-safe.
     */
    public static class InstanceHolder {
        public static final DeliveryPrefs instance = new DeliveryPrefs();

        public static DeliveryPrefs getInstance() {
            return instance;
        }
    }

    public DeliveryPrefs() {
    }

    /**
     * In memory only, unlike the preference flags, so it starts false in each process and is never
     * persisted.
     */
    public static boolean downloadChecked;

    public static boolean bodyAssetsChecked;

    public static boolean advanceAssetsChecked;

    /**
     * Opened on the first call and cached; every getter and setter goes through here.
     */
    public final SharedPreferences getPrefs() {
        if (prefs == null) {
            prefs = SharedPrefsManager.getInstance().getSharedPreferences(
                    "GpDeliveryGAHelper",
                    Context.MODE_PRIVATE
            );
        }
        return prefs;
    }

    private static final String SP_FIRST_ENTER = "SP_FIRST_ENTER";

    public boolean isFirstEnter() {
        // Defaults to true, so a fresh install reads as a first entry until markFirstEnterDone
        // writes false.
        return getPrefs().getBoolean(SP_FIRST_ENTER, true);
    }

    public void markFirstEnterDone() {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean(SP_FIRST_ENTER, false);
        editor.apply();
    }

    private static final String SP_SHOW_DOWNLOAD_DIALOG = "SP_SHOW_DOWNLOAD_DIALOG";

    public void dismissDownloadDialog() {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean(SP_SHOW_DOWNLOAD_DIALOG, false);
        editor.apply();
    }

    public boolean shouldShowDownloadDialog() {
        // Stays true until dismissDownloadDialog is called; nothing here sets it back to true.
        return getPrefs().getBoolean(SP_SHOW_DOWNLOAD_DIALOG, true);
    }

    public static final String SP_USER_CLICK_BODY_DOWNLOAD_BTN = "SP_USER_CLICK_BODY_DOWNLOAD_BTN";
    public static final String SP_USER_CLICK_ADVANCE_DOWNLOAD_BTN = "SP_USER_CLICK_ADVANCE_DOWNLOAD_BTN";

    public boolean isAdvanceDownloadClicked() {
        return getPrefs().getBoolean(SP_USER_CLICK_ADVANCE_DOWNLOAD_BTN, false);
    }

    public boolean isBodyDownloadClicked() {
        return getPrefs().getBoolean(SP_USER_CLICK_BODY_DOWNLOAD_BTN, false);
    }

    public static final String SP_USER_FIRST_USE_ADVANCE_ASSETS = "SP_USER_FIRST_USE_ADVANCE_ASSETS";
    public static final String SP_USER_FIRST_USE_BODY_ASSETS = "SP_USER_FIRST_USE_BODY_ASSETS";

    public boolean isAdvanceFirstUse() {
        return getPrefs().getBoolean(SP_USER_FIRST_USE_ADVANCE_ASSETS, true);
    }

    public boolean isBodyFirstUse() {
        return getPrefs().getBoolean(SP_USER_FIRST_USE_BODY_ASSETS, true);
    }

    public void setAdvanceDownloadClicked() {
        getPrefs().edit().putBoolean(SP_USER_CLICK_ADVANCE_DOWNLOAD_BTN, true).apply();
    }

    public void setBodyDownloadClicked() {
        getPrefs().edit().putBoolean(SP_USER_CLICK_BODY_DOWNLOAD_BTN, true).apply();
    }

    public void setAdvanceFirstUseDone() {
        getPrefs().edit().putBoolean(SP_USER_FIRST_USE_ADVANCE_ASSETS, false).apply();
    }

    public void setBodyFirstUseDone() {
        getPrefs().edit().putBoolean(SP_USER_FIRST_USE_BODY_ASSETS, false).apply();
    }
}
