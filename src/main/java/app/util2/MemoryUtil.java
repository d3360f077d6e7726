/*
 * Reports total device RAM from ActivityManager.MemoryInfo, either in bytes or as GiB.
 */
package app.util2;

import android.app.ActivityManager;
import android.content.Context;

/**
 * 内存相关工具方法
 */
public class MemoryUtil {

    public static float getTotalMemoryGb(Context context) {
        long bytes;
        try {
            bytes = getTotalMemory(context);
        } catch (Throwable th) {
            th.printStackTrace();
            bytes = 0;
        }
        // Divides by 2^30: 4,294,967,296 bytes gives 4.0. Any error while reading gives 0.
        return (float) bytes / (1024 * 1024 * 1024);
    }

    public static long getTotalMemory(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        // Without an ActivityManager, the new MemoryInfo is returned unfilled, so totalMem is 0.
        if (am != null) {
            am.getMemoryInfo(memoryInfo);
        }
        return memoryInfo.totalMem;
    }
}
