/*
 * Reads and writes ints and booleans in the "status_data" MMKV instance through encode and decode
 * calls, and each write passes MMKV's boolean result back to the caller. Each accessor opens the
 * instance only while the static field is still null. open() is synchronized and checks again, so
 * racing first calls create it once.
 */
package app.prefs;

import com.tencent.mmkv.MMKV;

/**
 * Status values backed by the "status_data" MMKV instance.
 */
public class StatusStore {

    public static MMKV mmkv;

    public static boolean writeInt(String key, int value) {
        if (mmkv == null) {
            open();
        }
        return mmkv.encode(key, value);
    }

    public static int readInt(String key, int defaultValue) {
        if (mmkv == null) {
            open();
        }
        return mmkv.decodeInt(key, defaultValue);
    }

    public static boolean writeBoolean(String key, boolean value) {
        if (mmkv == null) {
            open();
        }
        return mmkv.encode(key, value);
    }

    public static boolean readBoolean(String key, boolean defaultValue) {
        if (mmkv == null) {
            open();
        }
        return mmkv.decodeBool(key, defaultValue);
    }

    public static synchronized void open() {
        if (mmkv == null) {
            try {
                mmkv = MMKV.mmkvWithID("status_data");
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
    }
}
