/*
 * Static helpers for booleans and strings in the "makeupbrush_data" MMKV instance, opened lazily
 * through a synchronized open() that rechecks for null. ColorPrefs inherits these helpers, so both
 * classes share the one static mmkv field and the same stored keys.
 */
package app.prefs;

import com.tencent.mmkv.MMKV;

/**
 * Key-value store backed by the "makeupbrush_data" MMKV instance.
 */
public class MakeupBrushStore {

    public static MMKV mmkv;

    public static void writeBoolean(String key, boolean value) {
        if (mmkv == null) {
            open();
        }
        mmkv.putBoolean(key, value);
    }

    public static boolean readBoolean(String key, boolean defaultValue) {
        if (mmkv == null) {
            open();
        }
        return mmkv.getBoolean(key, defaultValue);
    }

    public static void writeString(String key, String value) {
        if (mmkv == null) {
            open();
        }
        mmkv.putString(key, value);
    }

    public static String readString(String key, String defaultValue) {
        if (mmkv == null) {
            open();
        }
        return mmkv.getString(key, defaultValue);
    }

    public static synchronized void open() {
        if (mmkv == null) {
            try {
                mmkv = MMKV.mmkvWithID("makeupbrush_data");
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
    }
}
