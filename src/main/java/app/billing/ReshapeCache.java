/*
 * Stores byte arrays as JSON text files in a reshape_cache folder under the app cache directory
 * and reads them back. Both operations run inside ThreadUtils.runBackground and report through
 * ResultCallback, using the file name as the key. saveCache generates the key that loadCache later
 * needs.
 */
package app.billing;

import com.alibaba.fastjson.JSON;
import com.weltetec.xt.App;

import app.util.ThreadUtils;

import app.util.FileUtils;

import java.io.File;

public class ReshapeCache {

    public interface ResultCallback {
        void onResult(String key, byte[] datas);
    }

    public static final String cacheDir = App.appContext.getCacheDir() + File.separator + "reshape_cache";

    /**
     * Deletes only the direct entries of dir; a missing or unlistable directory is a no-op and
     * subdirectories are not walked.
     */
    public static void clearDirectory(String dir) {
        File dirFile = new File(dir);
        if (!dirFile.exists()) {
            return;
        }
        String[] files = dirFile.list();
        if (files == null) {
            return;
        }
        for (String filename : files) {
            File file = new File(dirFile, filename);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    public static void clearCache() {
        clearDirectory(cacheDir);
    }

    /**
     * The callback gets null both when no file exists for key and when reading or parsing throws,
     * so callers cannot tell those cases apart.
     */
    public static void loadCache(String key, ResultCallback callback) {
        ThreadUtils.runBackground(() -> {
            try {
                String path = cacheDir + File.separator + key;
                File file = new File(path);
                byte[] datas = null;
                if (file.exists()) {
                    datas = JSON.parseObject(FileUtils.readString(file.getPath()), byte[].class);
                }
                if (callback != null) {
                    callback.onResult(key, datas);
                }
            } catch (Exception e) {
                if (callback != null) {
                    callback.onResult(key, null);
                }
            }
        });
    }

    public static void saveCache(byte[] datas, ResultCallback callback) {
        ThreadUtils.runBackground(() -> {
            // Keys are the current time in milliseconds, so two saves within the same millisecond
            // target the same file.
            String key = System.currentTimeMillis() + ".json";
            try {
                FileUtils.writeString(JSON.toJSONString(datas), cacheDir + File.separator + key);
                if (callback != null) {
                    callback.onResult(key, datas);
                }
            } catch (Exception e) {
                if (callback != null) {
                    callback.onResult(key, datas);
                }
            }
        });
    }
}
