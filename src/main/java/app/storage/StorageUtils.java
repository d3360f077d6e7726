/*
 * Gathers device and per-app storage sizes plus available RAM. getStorageInfo uses
 * StorageStatsManager on API 26 and up, and otherwise calls PackageManager.getPackageSizeInfo by
 * reflection. Both paths add partition figures from getTotalSpace and getFreeSpace. On failure the
 * legacy path still returns an object holding those figures, while the newer path returns null.
 */
package app.storage;

import android.app.ActivityManager;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.Build;
import android.os.Environment;
import android.os.RemoteException;
import android.os.StatFs;
import android.os.storage.StorageManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;

public class StorageUtils {

    public static StorageInfo getStorageInfo(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return getOreoStorageInfo(context);
        }
        return getLegacyStorageInfo(context);
    }

    public static StorageInfo getLegacyStorageInfo(Context context) {
        PackageManager packageManager = context.getPackageManager();
        // Totals go in first, so they survive even if the reflective call below fails.
        final StorageInfo storageInfo = new StorageInfo(StorageUtils.getTotalSpace(), StorageUtils.getFreeSpace());

        try {
            Method getPackageSizeInfo = PackageManager.class.getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);
            // The observer is called back asynchronously, and the latch makes this method block
            // its calling thread until that callback fires.
            final CountDownLatch statsReady = new CountDownLatch(1);
            IPackageStatsObserver.Stub statsObserver = new IPackageStatsObserver.Stub() {
                @Override
                public void onGetStatsCompleted(PackageStats stats, boolean succeeded) throws RemoteException {
                    storageInfo.cacheBytes = stats.cacheSize;
                    storageInfo.dataBytes = stats.dataSize;
                    storageInfo.codeBytes = stats.codeSize;
                    statsReady.countDown();
                }
            };
            getPackageSizeInfo.invoke(packageManager, context.getPackageName(), statsObserver);
            // If invoke throws, the catch skips this wait and the per-app sizes stay 0.
            statsReady.await();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return storageInfo;
    }

    public static StorageInfo getOreoStorageInfo(Context context) {
        StorageStatsManager storageStatsManager = null;
        StorageInfo storageInfo = null;
        try {
            storageStatsManager = (StorageStatsManager) context.getSystemService(Context.STORAGE_STATS_SERVICE);
            StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);

            // Builds the path from the data directory's parent plus the package name; if it
            // doesn't exist, the method returns null.
            File sharedFilePath = new File(context.getDataDir().getParent(), context.getPackageName());
            if (sharedFilePath.exists()) {
                try {
                    // getUuidForPath picks the volume holding that path, and the uid from
                    // ApplicationInfo selects this app's stats on that volume.
                    StorageStats storageStats = storageStatsManager.queryStatsForUid(storageManager.getUuidForPath(sharedFilePath), context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).uid);

                    if (storageStats == null) {
                        return storageInfo;
                    }


                    // getAppBytes feeds codeBytes. The totals are set afterwards because this
                    // constructor leaves them at 0.
                    storageInfo = new StorageInfo(storageStats.getAppBytes(), storageStats.getDataBytes(), storageStats.getCacheBytes());
                    storageInfo.totalBytes = StorageUtils.getTotalSpace();
                    storageInfo.freeBytes = StorageUtils.getFreeSpace();
                } catch (IOException | PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        } catch (Throwable e) {
            // Catching Throwable means a missing service or an API error yields null instead of a
            // crash.
            e.printStackTrace();
        }
        return storageInfo;
    }

    public static long getTotalSpace() {
        File file = Environment.getDataDirectory();
        StatFs statFs = new StatFs(file.getPath());
        // Both values are widened to long before multiplying, so 4096-byte blocks × 1,000,000
        // blocks give 4,096,000,000 without int overflow.
        long blockSize = statFs.getBlockSize();
        long blockCount = statFs.getBlockCount();
        return blockSize * blockCount;
    }

    /**
     * Measures the external storage volume, not the data partition that getTotalSpace uses; -1
     * means external storage isn't mounted.
     */
    public static long getFreeSpace() {
        if (isExternalStorageMounted()) {
            File file = Environment.getExternalStorageDirectory();
            StatFs statFs = new StatFs(file.getAbsolutePath());
            long blockSize = statFs.getBlockSize();
            long availableBlocks = statFs.getAvailableBlocks();
            return blockSize * availableBlocks;
        }
        return -1;
    }


    public static boolean isExternalStorageMounted() {
        if (Environment.getExternalStorageState().equals(Environment.
                MEDIA_MOUNTED)) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Returns the system-wide RAM currently available, in bytes, read from
     * ActivityManager.MemoryInfo.
     */
    public static long getAvailableMemory(Context context) {
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);

        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        return mi.availMem;
    }

}
