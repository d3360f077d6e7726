/*
 * Static typed accessors for ints, booleans, longs and strings in the "temporary_data" MMKV
 * instance. Unlike the other stores here, every accessor calls open() unconditionally, so each
 * call briefly takes the class lock even after the instance exists. Reads return the supplied
 * default when the key is missing. Nothing in this class clears or expires values, so they persist
 * like any other MMKV entry.
 */
package app.prefs;

import com.tencent.mmkv.MMKV;

/**
 * Temporary values backed by the "temporary_data" MMKV instance.
 */
public class TemporaryStore {

    public static MMKV mmkv;

    public static void writeInt(String key, int value) {
        open();
        mmkv.putInt(key, value);
    }

    public static int readInt(String key, int defaultValue) {
        open();
        return mmkv.getInt(key, defaultValue);
    }

    public static void writeBoolean(String key, boolean value) {
        open();
        mmkv.putBoolean(key, value);
    }

    public static boolean readBoolean(String key, boolean defaultValue) {
        open();
        return mmkv.getBoolean(key, defaultValue);
    }

    public static void writeLong(String key, long value) {
        open();
        mmkv.putLong(key, value);
    }

    public static long readLong(String key, long defaultValue) {
        open();
        return mmkv.getLong(key, defaultValue);
    }

    public static void writeString(String key, String value) {
        open();
        mmkv.putString(key, value);
    }

    public static String readString(String key, String defaultValue) {
        open();
        return mmkv.getString(key, defaultValue);
    }

    public static synchronized void open() {
        if (mmkv == null) {
            try {
                mmkv = MMKV.mmkvWithID("temporary_data");
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
    }
}
