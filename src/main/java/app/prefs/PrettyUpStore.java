/*
 * Keeps booleans and ints in the "PRETTYUP_MMKV" MMKV instance. Every accessor is synchronized on
 * the class and calls open() first, so the instance is created once on first use. If creation
 * throws, the instance stays null: reads return the caller's default, writes are dropped and the
 * next access tries to open again.
 */
package app.prefs;

import com.tencent.mmkv.MMKV;

public class PrettyUpStore {
    public static MMKV mmkv;

    public static synchronized void open() {
        if (mmkv == null) {
            try {
                mmkv = MMKV.mmkvWithID("PRETTYUP_MMKV");
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public static synchronized boolean readBoolean(String key, boolean defaultValue) {
        open();
        if (mmkv != null) {
            return mmkv.getBoolean(key, defaultValue);
        }
        return defaultValue;
    }

    public static synchronized void writeBoolean(String key, boolean value) {
        open();
        if (mmkv != null) {
            mmkv.putBoolean(key, value);
        }
    }

    public static synchronized int readInt(String key, int defaultValue) {
        open();
        if (mmkv != null) {
            return mmkv.getInt(key, defaultValue);
        }
        return defaultValue;
    }

    public static synchronized void writeInt(String key, int value) {
        open();
        if (mmkv != null) {
            mmkv.putInt(key, value);
        }
    }
}
