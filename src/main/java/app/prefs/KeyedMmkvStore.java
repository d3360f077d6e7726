/*
 * Wraps one MMKV instance, named by storeName, for int reads and writes. Each access opens it on
 * demand under the object's lock. If opening fails, reads return the caller's default and writes
 * do nothing.
 */
package app.prefs;

import com.tencent.mmkv.MMKV;

/**
 * MMKV 封装，可按 store 名称分别存取整型配置。
 */
public class KeyedMmkvStore {
    public final String storeName;
    public MMKV mmkv;

    public KeyedMmkvStore(String storeName) {
        this.storeName = storeName;
    }

    public final synchronized void open() {
        if (mmkv == null) {
            try {
                mmkv = MMKV.mmkvWithID(storeName);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized int readInt(String key, int defaultValue) {
        open();
        return mmkv != null ? mmkv.getInt(key, defaultValue) : defaultValue;
    }

    public synchronized void writeInt(String key, int value) {
        open();
        if (mmkv != null) {
            mmkv.putInt(key, value);
        }
    }
}
