package app.util;

import java.io.File;

/**
 * Sizes of files and folders in bytes, and emptying a folder.
 */
public class FileSizeUtils {

    /** The bytes of a file, or of every file under a folder; 0 when it does not exist. */
    public static long getSize(File file) {
        if (file == null || !file.exists()) {
            return 0L;
        }
        File[] children = file.listFiles();
        if (children == null) {
            return file.length();
        }
        long size = 0L;
        for (File child : children) {
            size += getSize(child);
        }
        return size;
    }

    public static long getDirSize(File dir) {
        return getSize(dir);
    }

    /** Deletes what is in the folder; the folder itself too when deleteSelf is true. */
    public static void clearDirectory(String path, boolean deleteSelf) {
        File dir = new File(path);
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                FileUtils.delete(child);
            }
        }
        if (deleteSelf) {
            dir.delete();
        }
    }
}
