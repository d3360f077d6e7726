package app.pm;

import android.content.pm.PackageStats;
import android.os.RemoteException;

/**
 * The observer that the platform's hidden PackageManager.getPackageSizeInfo reports package sizes
 * to (its IPackageStatsObserver); StorageUtils looks that method up by reflection.
 */
public interface PackageStatsCallback {

    interface StatsObserver extends PackageStatsCallback {
        void onStatsReceived(PackageStats stats, boolean succeeded) throws RemoteException;
    }
}
