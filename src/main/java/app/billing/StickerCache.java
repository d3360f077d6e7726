package app.billing;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.util.AppContextHolder;
import app.util.ThreadUtils;

/**
 * The masks the sticker and tattoo panels paint (what the eraser and brush left of a sticker),
 * kept as PNG files in the app's cache while the panel is open, so a round and its undo steps
 * can point at them by path. Reads and writes run in the background; the callback runs there
 * too, with the path and the bitmap (both null when the write or the read failed).
 */
public final class StickerCache {

    public interface BitmapCallback {
        void onResult(String filePath, Bitmap bitmap);
    }

    private StickerCache() {
    }

    public static File getCacheDir() {
        return new File(AppContextHolder.context.getCacheDir(), "sticker_mask");
    }

    /** Writes the mask to a new file in the cache and reports where. */
    public static void saveMaskAsync(Bitmap bitmap, BitmapCallback callback) {
        ThreadUtils.runBackground(() -> {
            String path = saveMask(bitmap);
            callback.onResult(path, path == null ? null : bitmap);
        });
    }

    /** The new file's path, or null when the bitmap is unusable or cannot be written. */
    public static String saveMask(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        File dir = getCacheDir();
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        File file = new File(dir, "mask_" + System.nanoTime() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        return file.getPath();
    }

    /** Reads a mask written by saveMaskAsync (any image file works). */
    public static void loadBitmapAsync(String filePath, BitmapCallback callback) {
        ThreadUtils.runBackground(() -> {
            Bitmap bitmap = filePath == null ? null : BitmapFactory.decodeFile(filePath);
            callback.onResult(filePath, bitmap);
        });
    }

    /** Deletes every cached mask (the panel closed, its rounds keep no masks). */
    public static void clearStickerCache() {
        File[] files = getCacheDir().listFiles();
        if (files != null) {
            for (File file : files) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
        }
    }
}
