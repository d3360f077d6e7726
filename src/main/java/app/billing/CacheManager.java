package app.billing;

import androidx.core.util.Consumer;

import com.prilaren.gp_delivery.GPDeliveryManager;
import com.weltetec.xt.App;

import java.io.File;

import app.delivery.PackList;
import app.util.FileSizeUtils;

/**
 * The two things the uninstall page offers to free: the cache (what the editors leave in the app's
 * cache folder) and the downloaded resources (the delivered asset packs). Sizes are in MB. Both
 * clear steps block, so callers run them off the main thread.
 */
public class CacheManager {

    public static void clearCache() {
        FileSizeUtils.clearDirectory(App.appContext.getCacheDir().getAbsolutePath(), false);
    }

    public static void calcSize(Consumer<Float> callback) {
        File cacheDir = App.appContext.getCacheDir();
        callback.accept(FileSizeUtils.getDirSize(cacheDir) / 1024f / 1024f);
    }

    public static void clearAllCache() {
        for (String packName : PackList.packNames) {
            GPDeliveryManager.INS.removeAssetsPack(packName);
        }
    }

    /** The downloaded packs that are ready on the device. */
    public static float getTotalSizeMb() {
        GPDeliveryManager delivery = GPDeliveryManager.INS;
        long bytes = 0;
        if (delivery.isBodyReady()) {
            bytes += delivery.getBodyPackSize();
        }
        if (delivery.isTutorialReady()) {
            bytes += delivery.getTutorialPackSize();
        }
        if (delivery.isQualityReady()) {
            bytes += delivery.getQualityPackSize();
        }
        return bytes / 1024f / 1024f;
    }
}
