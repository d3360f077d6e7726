/*
 * Persists camera screen settings in the "camera_setup" MMKV instance through static getter and
 * setter pairs, each of which goes through a typed read or write helper under a fixed key. The
 * helpers open the instance lazily on first use, so no setup call is needed before reading or
 * writing. Unset keys fall back to per-getter defaults, and getQuality's default depends on the
 * device performance tier. The aliases at the end expose the same stored values under the camera
 * controller's names.
 */
package app.prefs;

import com.tencent.mmkv.MMKV;

import app.config.DevicePerformance;

/**
 * Camera setup preferences backed by the "camera_setup" MMKV instance.
 */
public class CameraSetupStore {

    /**
     * Shared by every accessor and filled lazily by open(); no other code in this class assigns
     * it.
     */
    public static MMKV mmkv;

    public static void setMode(int mode) {
        writeInt("mode", mode);
    }

    public static int getMode() {
        return readInt("mode", 0);
    }

    public static void setPreMode(int mode) {
        writeInt("pre_mode", mode);
    }

    public static int getPreMode() {
        return readInt("pre_mode", 0);
    }

    public static void setTimer(int timer) {
        writeInt("timer", timer);
    }

    public static int getTimer() {
        return readInt("timer", 0);
    }

    public static void setDirection(int direction) {
        writeInt("direction", direction);
    }

    public static int getDirection() {
        return readInt("direction", 0);
    }

    public static void setFlash(int flash) {
        writeInt("flash", flash);
    }

    public static int getFlash() {
        // Unset flash reads as 1, unlike mode, timer and direction, which default to 0.
        return readInt("flash", 1);
    }

    public static void setRatio(int ratio) {
        writeInt("ratio", ratio);
    }

    public static int getRatio() {
        // Unset ratio reads as 2.
        return readInt("ratio", 2);
    }

    public static void setGridEnabled(boolean grid) {
        writeBoolean("grid", grid);
    }

    public static boolean isGridEnabled() {
        return readBoolean("grid", false);
    }

    public static void setPreviewEnabled(boolean enabled) {
        writeBoolean("preview", enabled);
    }

    public static boolean isPreviewEnabled() {
        return readBoolean("preview", false);
    }

    public static void setTapEnabled(boolean enabled) {
        writeBoolean("tap", enabled);
    }

    public static boolean isTapEnabled() {
        return readBoolean("tap", false);
    }

    public static void setQuality(int quality) {
        writeInt("quality", quality);
    }

    public static int getQuality() {
        // The fallback depends on the device tier: a tier two or tier three device reads an unset
        // quality as 1, and other devices read it as 0. A stored value wins on every tier.
        return DevicePerformance.isTierThree() || DevicePerformance.isTierTwo()
                ? readInt("quality", 1)
                : readInt("quality", 0);
    }

    public static void setStableMode(boolean enabled) {
        writeBoolean("StableMode", enabled);
    }

    public static boolean isStableMode() {
        return readBoolean("StableMode", false);
    }

    public static void setBurstInterval(float interval) {
        writeFloat("burstInterval", interval);
    }

    /**
     * The caller supplies the default, as with getBurstNumber, so an unset value can read
     * differently at each call site.
     */
    public static float getBurstInterval(float defaultValue) {
        return readFloat("burstInterval", defaultValue);
    }

    public static void setBurstNumber(int number) {
        writeInt("burstNumber", number);
    }

    public static int getBurstNumber(int defaultValue) {
        return readInt("burstNumber", defaultValue);
    }

    public static void setAutoSave(boolean enabled) {
        writeBoolean("autoSave", enabled);
    }

    public static boolean isAutoSave() {
        return readBoolean("autoSave", false);
    }

    /**
     * Each typed helper opens the store only while mmkv is still null and returns MMKV's encode
     * result.
     */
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

    public static boolean writeFloat(String key, float value) {
        if (mmkv == null) {
            open();
        }
        return mmkv.encode(key, value);
    }

    public static float readFloat(String key, float defaultValue) {
        if (mmkv == null) {
            open();
        }
        return mmkv.decodeFloat(key, defaultValue);
    }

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

    /**
     * Synchronized and re-checks for null, so threads racing on first use create a single
     * instance.
     */
    public static synchronized void open() {
        if (mmkv == null) {
            try {
                mmkv = MMKV.mmkvWithID("camera_setup");
            } catch (Exception e) {
                // On failure mmkv stays null, and the next helper call tries to open again.
                e.getStackTrace();
            }
        }
    }

    // The names the camera controller calls: the facing is the stored direction, key capture is
    // tap-to-shoot, and the capture check is the preview after a shot.
    public static int getFacing() { return getDirection(); }
    /**
     * Timer mode is the stored timer value, default 0.
     */
    public static int getTimerMode() { return getTimer(); }
    public static boolean isKeyCaptureEnabled() { return isTapEnabled(); }
    public static boolean isCaptureCheckEnabled() { return isPreviewEnabled(); }
}
