package app.billing;

import com.weltetec.xt.manager.config.StickerConfigManager;

import app.config.ConfigManager;
import app.config.CosmeticResources;
import app.config.EffectConfigUtils;
import app.config.FilterResources;
import app.util.AppContextHolder;
import app.util.FileSizeUtils;
import app.util.ThreadUtils;

import java.io.File;

/**
 * Sizes and cleaning for the uninstall page: the app's cache folder, and the downloaded resources
 * (filters, effects, makeup, templates and stickers) under the files folder. Sizes are in MB.
 */
public class CacheManager {

    public interface SizeCallback {
        void onSize(float sizeMb);
    }

    public static File[] resourceDirs() {
        return new File[]{FilterResources.filterDir, EffectConfigUtils.effectDir, CosmeticResources.COSMETIC_RES_DIR,
                new File(ConfigManager.filesDir, "template"), StickerConfigManager.tattooDir, StickerConfigManager.absDir,
                StickerConfigManager.cleavageDir, StickerConfigManager.clavicleDir, StickerConfigManager.pectoralsDir};
    }

    /** Deletes every downloaded resource; the folders themselves stay. */
    public static void clearAllCache() {
        for (File dir : resourceDirs()) {
            FileSizeUtils.clearDirectory(dir.getPath(), false);
        }
    }

    public static float getTotalSizeMb() {
        long bytes = 0;
        for (File dir : resourceDirs()) {
            bytes += FileSizeUtils.getSize(dir);
        }
        return toMb(bytes);
    }

    public static void clearCache() {
        FileSizeUtils.clearDirectory(AppContextHolder.context.getCacheDir().getPath(), false);
    }

    /** Measures the cache folder on a worker thread, which then hands the size to the callback. */
    public static void calcSize(SizeCallback callback) {
        ThreadUtils.runAsync(() -> callback.onSize(toMb(FileSizeUtils.getSize(AppContextHolder.context.getCacheDir()))));
    }

    public static float toMb(long bytes) {
        return bytes / 1024f / 1024f;
    }
}
