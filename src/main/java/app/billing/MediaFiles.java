/*
 * Builds file paths and MediaStore entries for saved media: album files in a folder under DCIM on
 * external storage, and cache files in the app's private files directory. The path helpers create
 * their folder first and return a path without writing any file, while the insert helpers create a
 * MediaStore row that the caller then writes through. Names carry the date and a per-day counter
 * kept in MmkvStore, and each name request advances and stores that counter. The delete helpers
 * remove single files or the direct children of a folder.
 */
package app.billing;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.weltetec.xt.App;

import app.util.MmkvStore;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class MediaFiles {

    /**
     * albumDir, used by the newAlbum paths, is under DCIM on this external root. mediaCacheDir is
     * in private app storage.
     */
    public static final String sdCardPath = Environment.getExternalStorageDirectory().getPath();
    public static final String albumDir = sdCardPath + File.separator + "DCIM" + File.separator + "Becoco";
    public static final String appFilesPath = App.appContext.getFilesDir().getPath();
    public static final String mediaCacheDir = appFilesPath + File.separator + "media_cache";

    /**
     * Does nothing on a null context or an empty name list. MIME types are passed as null, so the
     * scanner infers them from each extension. After each file is scanned, an
     * ACTION_MEDIA_SCANNER_SCAN_FILE broadcast is sent with the Uri the scanner reported.
     */
    public static void scanMediaFiles(Context context, String... fileNames) {
        if (context == null || fileNames == null || fileNames.length == 0) {
            return;
        }
        MediaScannerConnection.scanFile(context, fileNames, null, (path, uri) -> {
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(uri);
            context.sendBroadcast(intent);
        });
    }

    public static String getAlbumDir() {
        return MediaFiles.albumDir;
    }

    public static String getMediaCacheDir() {
        return MediaFiles.mediaCacheDir;
    }

    public static String getDefaultExtension() {
        return "jpg";
    }

    /**
     * Only creates the MediaStore row, with a generated name, a DCIM-relative folder and the
     * current time. The caller writes the image through the returned Uri, which
     * ContentResolver.insert may return as null. Each call uses up one album counter number.
     */
    public static Uri insertJpgUri(Context context) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/Becoco");
        values.put(MediaStore.Images.Media.DISPLAY_NAME, generateAlbumFileName() + ".jpg");
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpg");
        return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Same as insertJpgUri, with a .png name and PNG MIME type.
     */
    public static Uri insertPngUri(Context context) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/Becoco");
        values.put(MediaStore.Images.Media.DISPLAY_NAME, generateAlbumFileName() + ".png");
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Same as insertJpgUri, with a .gif name and GIF MIME type.
     */
    public static Uri insertGifUri(Context context) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/Becoco");
        values.put(MediaStore.Images.Media.DISPLAY_NAME, generateAlbumFileName() + ".gif");
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/gif");
        return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Uses the video table and stores the duration exactly as the caller gives it.
     */
    public static Uri insertMp4Uri(Context context, long duration) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.RELATIVE_PATH, "DCIM/Becoco");
        values.put(MediaStore.Video.Media.DISPLAY_NAME, generateAlbumFileName() + ".mp4");
        values.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.DURATION, duration);
        return context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Makes the cache folder if needed and returns a new name; no file is created. Example: the
     * third private name of a day gives mediaCacheDir plus a name ending in _yyyyMMdd_03.jpg.
     */
    public static String newCachedJpgPath() {
        File dir = new File(mediaCacheDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return mediaCacheDir + File.separator + generatePrivateFileName() + ".jpg";
    }

    public static String newCachedPngPath() {
        File dir = new File(mediaCacheDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return mediaCacheDir + File.separator + generatePrivateFileName() + ".png";
    }

    public static String newCachedGifPath() {
        File dir = new File(mediaCacheDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return mediaCacheDir + File.separator + generatePrivateFileName() + ".gif";
    }

    public static String newCachedWebpPath() {
        File dir = new File(mediaCacheDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return mediaCacheDir + File.separator + generatePrivateFileName() + ".webp";
    }

    public static String newCachedMp4Path() {
        return resolveCachedMp4Path(null);
    }

    /**
     * A non-empty fileName is used as given, with no extension added and no counter step. A null
     * or empty name falls back to a generated .mp4 name.
     */
    public static String resolveCachedMp4Path(String fileName) {
        File dir = new File(mediaCacheDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        if (!TextUtils.isEmpty(fileName)) {
            return mediaCacheDir + File.separator + fileName;
        }
        return mediaCacheDir + File.separator + generatePrivateFileName() + ".mp4";
    }

    /**
     * The result of mkdirs is ignored, so the path comes back even if the folder could not be
     * made.
     */
    public static String newAlbumJpgPath() {
        File dir = new File(albumDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return albumDir + File.separator + generateAlbumFileName() + ".jpg";
    }

    public static String newAlbumPngPath() {
        File dir = new File(albumDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return albumDir + File.separator + generateAlbumFileName() + ".png";
    }

    public static String newAlbumGifPath() {
        File dir = new File(albumDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return albumDir + File.separator + generateAlbumFileName() + ".gif";
    }

    public static String newAlbumMp4Path() {
        File dir = new File(albumDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return albumDir + File.separator + generateAlbumFileName() + ".mp4";
    }

    /**
     * Skips null or empty entries and missing files. The result of File.delete is ignored, so a
     * failed delete goes unreported.
     */
    public static void deleteFiles(String... fileNames) {
        if (fileNames == null || fileNames.length == 0) return;
        for (String fileName : fileNames) {
            if (TextUtils.isEmpty(fileName)) continue;
            File file = new File(fileName);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Deletes only direct children and keeps the folder itself. File.delete can't remove a
     * non-empty subfolder, so nested content stays.
     */
    public static void deleteFilesIn(String path) {
        File file = new File(path);
        if (!file.exists()) return;
        String[] children = file.list();
        if (children == null) return;
        for (String name : children) {
            File child = new File(file, name);
            if (child.exists()) {
                child.delete();
            }
        }
    }

    public static void clearMediaCache() {
        deleteFilesIn(mediaCacheDir);
    }

    // The counter restarts at 01 each day; the date is kept alongside the count.
    public static String generateAlbumFileName() {
        // Locale.ENGLISH keeps the date digits ASCII whatever the device locale is.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
        String currentDateStr = sdf.format(Calendar.getInstance().getTime());
        String date = MmkvStore.getInstance("user_save_count").getString("key_save_date");
        long saveAlbumTimes = MmkvStore.getInstance("user_save_count").getLong("key_save_album_times");
        long saveTimes;
        String countNum;
        // Example: if the stored date is today and the count is 9, this call stores 10 and the
        // name ends in _10; a count of 3 gives _04. The date key is shared with
        // generatePrivateFileName, while each method keeps its own count.
        if (currentDateStr.equals(date)) {
            saveTimes = saveAlbumTimes + 1;
            countNum = saveTimes < 10 ? "0" + saveTimes : String.valueOf(saveTimes);
        } else {
            saveTimes = 1;
            countNum = "0" + saveTimes;
            MmkvStore.getInstance("user_save_count").put("key_save_date", currentDateStr);
        }
        // The count is stored on every call, so each request uses up a number whether or not a
        // file is ever saved.
        MmkvStore.getInstance("user_save_count").put("key_save_album_times", saveTimes);
        return "Becoco_" + currentDateStr + "_" + countNum;
    }

    /**
     * Same scheme as generateAlbumFileName, with its own count key but the same date key and name
     * prefix. An album name and a private name can therefore match and differ only by folder.
     */
    public static String generatePrivateFileName() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
        String currentDateStr = sdf.format(Calendar.getInstance().getTime());
        String date = MmkvStore.getInstance("user_save_count").getString("key_save_date");
        long savePrivateTimes = MmkvStore.getInstance("user_save_count").getLong("key_save_private_times");
        long saveTimes;
        String countNum;
        if (currentDateStr.equals(date)) {
            saveTimes = savePrivateTimes + 1;
            countNum = saveTimes < 10 ? "0" + saveTimes : String.valueOf(saveTimes);
        } else {
            saveTimes = 1;
            countNum = "0" + saveTimes;
            MmkvStore.getInstance("user_save_count").put("key_save_date", currentDateStr);
        }
        MmkvStore.getInstance("user_save_count").put("key_save_private_times", saveTimes);
        return "Becoco_" + currentDateStr + "_" + countNum;
    }
}
