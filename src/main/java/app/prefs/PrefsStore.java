package app.prefs;

import com.tencent.mmkv.MMKV;

/**
 * General preferences backed by the "prefs_data" MMKV instance, opened on first use.
 */
public class PrefsStore {
    public static MMKV mmkv;

    public static int getInt(String key, int defaultValue) {
        open();
        return mmkv.decodeInt(key, defaultValue);
    }

    public static void putInt(String key, int value) {
        open();
        mmkv.encode(key, value);
    }

    public static synchronized void open() {
        if (mmkv == null) {
            mmkv = MMKV.mmkvWithID("prefs_data");
        }
    }
}
