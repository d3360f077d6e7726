/*
 * Reads and writes camera status values in the "camera_status" MMKV instance, opening it lazily on
 * first access. The "presetType" int encodes the preset: 1 reads as pro, and 0 (also the result
 * when unset) reads as standard. Any other stored value makes both checks false.
 */
package app.prefs;

import com.tencent.mmkv.MMKV;

/**
 * Camera status values backed by the "camera_status" MMKV instance.
 */
public class CameraStatusStore {

    public static MMKV mmkv;

    public static boolean isProPreset() {
        return readInt("presetType", 0) == 1;
    }

    public static boolean isStandardPreset() {
        return readInt("presetType", 0) == 0;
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

    public static int readInt(String key, int defaultValue) {
        if (mmkv == null) {
            open();
        }
        return mmkv.decodeInt(key, defaultValue);
    }

    public static boolean writeInt(String key, int value) {
        if (mmkv == null) {
            open();
        }
        return mmkv.encode(key, value);
    }

    /**
     * Synchronized with a second null check, so concurrent first calls create the instance only
     * once.
     */
    public static synchronized void open() {
        if (mmkv == null) {
            try {
                mmkv = MMKV.mmkvWithID("camera_status");
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
    }
}
