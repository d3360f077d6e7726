/*
 * Copies an edited image or video into the device gallery and keeps a save counter that decides
 * when to ask for a rating. Each save first tries a MediaStore entry when
 * DeviceInfo.useMediaStore() says so or on API 30 and above, then falls back to a plain file copy
 * into an album path if that did not succeed. Both save methods return a Pair of the output
 * location and a flag telling whether a caught exception mentioned ENOSPC. The location is a
 * content URI string or a file path, or null on failure. The counter is read by
 * showRateDialogIfNeeded and advanced by increaseSaveCount, so their call order decides which save
 * shows the dialog.
 */
package app.billing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.util.Pair;

import com.weltetec.xt.App;

import com.weltetec.xt.bean.SaveParameter;
import com.weltetec.xt.bean.SavedMedia;

import app.analytics.AnalyticsManager;
import app.dialog.RateDialog;
import app.prefs.PrettyUpStore;
import app.util.FileUtils;
import app.util.DeviceInfo;
import app.util.UriUtils;

import java.io.File;
import java.io.IOException;

public class MediaSaveHelper {
    /**
     * Shows the rate dialog only when the stored count is 1, 3 or 5, and never once
     * RateDialog.HAS_RATE is set. The count is only read here, so if increaseSaveCount runs first,
     * the very first save sees 1 and shows the dialog, while a seventh save sees 7 and shows
     * nothing.
     */
    public static void showRateDialogIfNeeded(Activity activity) {
        int count = PrettyUpStore.readInt("EditSave.COUNT", 0);
        boolean hasRatedInGooglePlay = PrettyUpStore.readBoolean("RateDialog.HAS_RATE", false);
        if (!hasRatedInGooglePlay && (count == 1 || count == 3 || count == 5)) {
            RateDialog.create(activity, null).show();
        }
    }

    /**
     * The counter starts from 0 when nothing is stored, so the first call writes 1.
     */
    public static void increaseSaveCount() {
        int count = PrettyUpStore.readInt("EditSave.COUNT", 0);
        count++;
        PrettyUpStore.writeInt("EditSave.COUNT", count);
    }

    @SuppressLint("NewApi")
    public static Pair<String, Boolean> saveImageToAlbum(String path) {
        String outputPath = null;
        boolean isNoSpaceError = false;
        boolean success = false;

        String exceptionMessage = "";

        // On devices outside both conditions, success stays false and only the file copy below
        // runs.
        if (DeviceInfo.useMediaStore() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                Uri outputUri = null;
                // For a content URI the extension comes from the file path resolved for it, while
                // a plain path is checked directly. A png gets a PNG entry, a GIF gets a GIF
                // entry, and everything else becomes a JPEG entry.
                if (UriUtils.isUriString(path)) {
                    String realPath = UriUtils.queryFilePathFromString(App.appContext, path);
                    if ("png".equals(FileUtils.getExtension(realPath))) {
                        outputUri = MediaFiles.insertPngUri(App.appContext);
                    } else if (FileUtils.isGif(path)) {
                        outputUri = MediaFiles.insertGifUri(App.appContext);
                    } else {
                        outputUri = MediaFiles.insertJpgUri(App.appContext);
                    }
                    success = FileUtils.copyUriToUri(App.appContext, Uri.parse(path), outputUri, true);
                } else {
                    if ("png".equals(FileUtils.getExtension(path))) {
                        outputUri = MediaFiles.insertPngUri(App.appContext);
                    } else if (FileUtils.isGif(path)) {
                        outputUri = MediaFiles.insertGifUri(App.appContext);
                    } else {
                        outputUri = MediaFiles.insertJpgUri(App.appContext);
                    }
                    success = FileUtils.copyPathToUri(App.appContext, path, outputUri, true);
                }
                if (success) {
                    outputPath = outputUri.toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
                exceptionMessage = e.getMessage();
            }
        }

        // The fallback copies into a new album file path using the same png, gif, otherwise jpg
        // choice. A failed copy resets outputPath to null, so the caller never receives a path
        // that was not written.
        if (!success) {
            try {
                if ("png".equals(FileUtils.getExtension(path))) {
                    outputPath = MediaFiles.newAlbumPngPath();
                } else if (FileUtils.isGif(path)) {
                    outputPath = MediaFiles.newAlbumGifPath();
                } else {
                    outputPath = MediaFiles.newAlbumJpgPath();
                }
                success = FileUtils.copyFile(path, outputPath, true);
                if (!success) {
                    outputPath = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                exceptionMessage = e.getMessage();
            }
        }

        // exceptionMessage keeps the last caught message, which getMessage may leave null. An
        // ENOSPC from the MediaStore stage therefore still sets the flag even when the file
        // fallback later succeeds, because the flag does not depend on success.
        if (exceptionMessage != null && exceptionMessage.contains("ENOSPC")) {
            isNoSpaceError = true;
        }

        return new Pair<>(outputPath, isNoSpaceError);
    }

    @SuppressLint("NewApi")
    public static Pair<String, Boolean> saveVideoToAlbum(SavedMedia media, SaveParameter parameter) {
        String outputPath = null;
        boolean isNoSpaceError = false;
        boolean success = false;

        Exception exception = null;
        String exceptionMessage = "";

        if (DeviceInfo.useMediaStore() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                // The entry is given the duration integer-divided by 1000, so 15500 becomes 15.
                // Only getFirstMedia() is copied, through a URI copy or a path copy depending on
                // its form.
                Uri outputUri = MediaFiles.insertMp4Uri(App.appContext, media.duration / 1000);
                if (UriUtils.isUriString(media.getFirstMedia())) {
                    success = FileUtils.copyUriToUri(App.appContext, Uri.parse(media.getFirstMedia()), outputUri, true);
                } else {
                    success = FileUtils.copyPathToUri(App.appContext, media.getFirstMedia(), outputUri, true);
                }
                if (success) {
                    outputPath = outputUri.toString();
                }
            } catch (Exception e) {
                exception = e;
                e.printStackTrace();
                exceptionMessage = e.getMessage();
            }
        }

        if (!success) {
            try {
                outputPath = MediaFiles.newAlbumMp4Path();
                success = FileUtils.copyFile(media.getFirstMedia(), outputPath, true);
                if (!success) {
                    outputPath = null;
                }
            } catch (Exception e) {
                exception = e;
                e.printStackTrace();
                exceptionMessage = e.getMessage();
            }
        }

        // Analytics logging happens only when both stages failed, the last caught exception is an
        // IOException and its message contains ENOENT. For private media the exception is wrapped
        // with the save origin and whether the source file still exists, and the original is kept
        // as the cause.
        if (!success && exception instanceof IOException) {
            boolean doLog = false;
            if (exceptionMessage != null && exceptionMessage.contains("ENOENT")) {
                doLog = true;
            }
            if (doLog && media.isPrivateMedia) {
                File file = new File(media.getFirstMedia());
                String fullMessage = "[from=" + parameter.from + ",exists=" + file.exists() + "] " + exception.getMessage();
                exception = new IOException(fullMessage, exception);
            }
            if (doLog) {
                AnalyticsManager.getInstance().logException(exception);
            }
        }

        if (exceptionMessage != null && exceptionMessage.contains("ENOSPC")) {
            isNoSpaceError = true;
        }

        return new Pair<>(outputPath, isNoSpaceError);
    }

    // The names the save, result and compare screens call, for the members above.
    public static void incrementSaveCount() { increaseSaveCount(); }
    public static void showAfterSaveDialog(Activity activity) { showRateDialogIfNeeded(activity); }
    public static Pair<String, Boolean> saveImage(String path) { return saveImageToAlbum(path); }
    public static Pair<String, Boolean> saveImageToGallery(String path) { return saveImageToAlbum(path); }
    public static Pair<String, Boolean> saveVideo(SavedMedia media, SaveParameter parameter) { return saveVideoToAlbum(media, parameter); }
    /**
     * saveMedia and saveMediaToGallery both go through the video path, so any SavedMedia they
     * receive is written through the MP4 insert and the MP4 album path.
     */
    public static Pair<String, Boolean> saveMedia(SavedMedia media, SaveParameter parameter) { return saveVideoToAlbum(media, parameter); }
    public static Pair<String, Boolean> saveMediaToGallery(SavedMedia media, SaveParameter parameter) { return saveVideoToAlbum(media, parameter); }
}
