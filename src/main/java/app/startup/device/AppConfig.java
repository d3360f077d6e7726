package app.startup.device;

import android.app.ActivityManager;
import android.content.Context;

import app.util.AppContextHolder;

/**
 * The device's performance level. It measures the device (DeviceSpec) and lets the app's callback
 * turn that into a level (1 low to 3 high); before a callback is set, the level follows the RAM
 * alone. The CPU tables this build ships none of, so every CPU counts as not listed (-1).
 */
public class AppConfig {

    public interface LevelCallback {
        int computeLevel(DeviceSpec spec);
    }

    public static Context context;
    /** Whether CPU tables may be refreshed from the server. */
    public static boolean remoteConfigEnabled = false;
    /** 0 until measured. */
    public static volatile int deviceLevel;
    public static volatile boolean highEndDevice;
    public static volatile boolean highScaleEnabled;
    private static LevelCallback callback;
    private static DeviceSpec spec;

    /** Measures the device with the context App set up. */
    public static void init() {
        init(AppContextHolder.context, callback);
    }

    public static synchronized void init(Context ctx, LevelCallback levelCallback) {
        context = ctx;
        callback = levelCallback;
        spec = measure(ctx);
        deviceLevel = callback != null ? callback.computeLevel(spec) : levelFromMemory(spec.memoryGb);
        highEndDevice = deviceLevel >= 3;
        highScaleEnabled = deviceLevel >= 3;
    }

    public static int getDeviceLevel() {
        return deviceLevel;
    }

    public static float getMemoryGb() {
        return spec == null ? 0f : spec.memoryGb;
    }

    private static DeviceSpec measure(Context ctx) {
        DeviceSpec measured = new DeviceSpec();
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        measured.memoryGb = info.totalMem / 1024f / 1024f / 1024f;
        return measured;
    }

    private static int levelFromMemory(float memoryGb) {
        if (memoryGb < 4f) {
            return 1;
        }
        return memoryGb < 8f ? 2 : 3;
    }
}
