/*
 * Persists the uninstall flow's cache size, resource size, a flag for the system uninstall page
 * and a remove-ad counter in the "UninstallData" preferences file. Every getter and setter fetches
 * that file from SharedPrefsManager again instead of caching it. Each setter writes with apply(),
 * which updates the in-memory values at once and saves them to disk in the background.
 */
package app.uninstall.data;

import android.content.Context;
import android.content.SharedPreferences;

import app.util.SharedPrefsManager;

public class UninstallPrefs {

    /**
     * The holder class creates the single instance when it is first loaded, so getInstance needs
     * no locking.
     */
    public static UninstallPrefs getInstance() {
        return PrefsHolder.get();
    }

    public static class PrefsHolder {
        public static final UninstallPrefs instance = new UninstallPrefs();

        public static UninstallPrefs get() {
            return instance;
        }
    }

    private static final String FILE = "UninstallData";

    private static final String CACHE_SIZE = "CACHE_SIZE";
    private static final String RESOURCE_SIZE = "RESOURCE_SIZE";

    private static final String GOTO_SYSTEM_UNINSTALL_PAGE = "GOTO_SYSTEM_UNINSTALL_PAGE";

    private static final String REMOVE_AD_COUNT = "REMOVE_AD_COUNT";

    /**
     * A missing key reads as 0 here and in the other getters (false for the flag), so nothing
     * stored yet means zero sizes and a zero count.
     */
    public float getCacheSize() {
        SharedPreferences sp = SharedPrefsManager.getInstance().getSharedPreferences(FILE, Context.MODE_PRIVATE);
        return sp.getFloat(CACHE_SIZE, 0);
    }

    public void setCacheSize(float size) {
        SharedPreferences.Editor edit = SharedPrefsManager.getInstance().getSharedPreferences(FILE, Context.MODE_PRIVATE).edit();
        // apply() reports no success or failure; a read right after this call still sees the new
        // value from memory.
        edit.putFloat(CACHE_SIZE, size).apply();
    }

    public float getResourceSize() {
        SharedPreferences sp = SharedPrefsManager.getInstance().getSharedPreferences(FILE, Context.MODE_PRIVATE);
        return sp.getFloat(RESOURCE_SIZE, 0);
    }

    public void setResourceSize(float size) {
        SharedPreferences.Editor edit = SharedPrefsManager.getInstance().getSharedPreferences(FILE, Context.MODE_PRIVATE).edit();
        edit.putFloat(RESOURCE_SIZE, size).apply();
    }

    public boolean isGotoSystemUninstallPage() {
        SharedPreferences sp = SharedPrefsManager.getInstance().getSharedPreferences(FILE, Context.MODE_PRIVATE);
        return sp.getBoolean(GOTO_SYSTEM_UNINSTALL_PAGE, false);
    }

    public void setGotoSystemUninstallPage(boolean gotoSystemUninstallPage) {
        SharedPreferences.Editor edit = SharedPrefsManager.getInstance().getSharedPreferences(FILE, Context.MODE_PRIVATE).edit();
        edit.putBoolean(GOTO_SYSTEM_UNINSTALL_PAGE, gotoSystemUninstallPage).apply();
    }

    public int getRemoveAdCount() {
        SharedPreferences sp = SharedPrefsManager.getInstance().getSharedPreferences(FILE, Context.MODE_PRIVATE);
        return sp.getInt(REMOVE_AD_COUNT, 0);
    }

    public void setRemoveAdCount(int adCount) {
        SharedPreferences.Editor edit = SharedPrefsManager.getInstance().getSharedPreferences(FILE, Context.MODE_PRIVATE).edit();
        edit.putInt(REMOVE_AD_COUNT, adCount).apply();
    }
}
