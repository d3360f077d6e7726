/*
 * Builds ACTION_SEND intents and starts them through the system chooser to share text, the app
 * itself, or an image or video given as a Uri or a file path. From API 24 on, file paths become
 * content Uris through FileProvider with the authority <package>.fileprovider; below that they
 * become file Uris. The fields mimeType, shareText, sharedUri and chooserTitle carry state between
 * calls: set them before sendShare, and note that every media share overwrites sharedUri. All
 * intents carry FLAG_ACTIVITY_NEW_TASK.
 */
package app.share;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import app.util.AppContextHolder;
import app.util.Logger;

import java.io.File;
import java.util.List;

public class ShareHelper {
    public final Activity activity;
    public Uri sharedUri;
    public String mimeType = "text/plain";
    public String shareText;
    public String chooserTitle = "share";

    /**
     * Tells a ready Uri string from a plain path; null or empty input gives false.
     */
    public static boolean isContentOrFileUri(String uriValue) {
        if (TextUtils.isEmpty(uriValue)) return false;
        return (uriValue.startsWith("content:") || uriValue.startsWith("file:"));
    }

    public ShareHelper(Activity activity) {
        this.activity = activity;
    }

    public ShareHelper(Activity activity, String shareText) {
        this.activity = activity;
        this.shareText = shareText;
    }

    public void sendShare() {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType(mimeType);

        // Add data to the intent, the receiving app will decide
        // what to do with it.
        if (sharedUri != null) {
            shareIntent.putExtra(Intent.EXTRA_STREAM, sharedUri);
        }
        // Text is added as EXTRA_TEXT only when it is non-empty, so a share with only a Uri
        // carries no text extra.
        if (shareText != null && !"".equals(shareText)) {
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        }
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(Intent.createChooser(shareIntent, chooserTitle));
    }

    /**
     * Fills shareText from a format string only when none is set yet: %1$s gets the app label and
     * %2$s the package name. If the package lookup fails, shareText stays unchanged.
     */
    public final void setDefaultText(String defaultText) {
        if (!TextUtils.isEmpty(shareText)) return;
        try {
            String packageName = activity.getPackageName();
            PackageInfo info = activity.getPackageManager().getPackageInfo(packageName, 0);
            shareText = String.format(defaultText, info.applicationInfo.loadLabel(activity.getPackageManager()).toString(), info.packageName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void shareApp() {
        // Builds a store listing link from the app's label and package name; any text set earlier
        // takes priority.
        setDefaultText("%1$s \nhttps://play.google.com/store/apps/details?id=%2$s");
        sendShare();
    }

    public void shareImage(Uri imageUri) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        sharedUri = imageUri;
        shareIntent.putExtra(Intent.EXTRA_STREAM, sharedUri);
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(Intent.createChooser(shareIntent, chooserTitle));
    }

    public void shareVideo(Uri videoUri) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("video/*");
        sharedUri = videoUri;
        shareIntent.putExtra(Intent.EXTRA_STREAM, sharedUri);
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(Intent.createChooser(shareIntent, chooserTitle));
    }

    /**
     * If the Uri cannot be built, for example for a path outside the FileProvider's configured
     * roots, the failure is printed and nothing is shared.
     */
    public void shareVideoFile(String videoFile) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("video/*");
        try {
            if (Build.VERSION.SDK_INT >= 24) {
                sharedUri = FileProvider.getUriForFile(AppContextHolder.context,
                        AppContextHolder.context.getPackageName() + ".fileprovider",
                        new File(videoFile));
            } else {
                sharedUri = Uri.fromFile(new File(videoFile));
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // Every app that can take the intent is granted read and write access to the Uri before
        // the chooser opens.
        List<ResolveInfo> resInfoList = activity.getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            activity.grantUriPermission(packageName, sharedUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        shareIntent.putExtra(Intent.EXTRA_STREAM, sharedUri);
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(Intent.createChooser(shareIntent, chooserTitle));
    }

    /**
     * Unlike shareVideoFile, there is no per-app grant and no catch, so a failure to build the Uri
     * propagates to the caller.
     */
    public void shareImageFile(String imageFile) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        if (Build.VERSION.SDK_INT >= 24) {
            sharedUri = FileProvider.getUriForFile(AppContextHolder.context,
                    AppContextHolder.context.getPackageName() + ".fileprovider",
                    new File(imageFile));
        } else {
            sharedUri = Uri.fromFile(new File(imageFile));
        }
        shareIntent.putExtra(Intent.EXTRA_STREAM, sharedUri);
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(Intent.createChooser(shareIntent, chooserTitle));
    }

    /**
     * Index 0 and 1 pick other target packages. Index 2 and 3 switch to the custom story and feed
     * actions and keep the default package. Any other index keeps ACTION_SEND with the default
     * package.
     */
    public void shareToTargetApp(String filePath, boolean isVideo, int targetIndex, String installFailedMsg) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        String targetPackageName = "com.instagram.android";
        if (0 == targetIndex) {
            targetPackageName = "com.snapchat.android";
        } else if (1 == targetIndex) {
            targetPackageName = "com.whatsapp";
        } else if (2 == targetIndex) {
            shareIntent = new Intent("com.instagram.share.ADD_TO_STORY");
        } else if (3 == targetIndex) {
            shareIntent = new Intent("com.instagram.share.ADD_TO_FEED");
        }
        String type = isVideo ? "video/*" : "image/*";
        shareIntent.setType(type);

        // Strings that already start with content: or file: are parsed as they are instead of
        // being wrapped as files.
        if (isContentOrFileUri(filePath)) {
            sharedUri = Uri.parse(filePath);
        } else if (Build.VERSION.SDK_INT >= 24) {
            sharedUri = FileProvider.getUriForFile(this.activity,
                    AppContextHolder.context.getPackageName() + ".fileprovider",
                    new File(filePath));
        } else {
            sharedUri = Uri.fromFile(new File(filePath));
        }

        shareIntent.putExtra(Intent.EXTRA_STREAM, sharedUri);
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        shareIntent.setPackage(targetPackageName);

        // For 0 through 4 the Uri is also set as the intent's data with a read grant flag, so the
        // grant travels with the intent. An index outside that range gets only the stream extra.
        if (targetIndex >= 0 && targetIndex <= 4) {
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setDataAndType(sharedUri, type);
        }
        try {
            List<ResolveInfo> resInfoList = activity.getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
            // No activity in the target package can handle the intent, so installFailedMsg is
            // logged instead of starting anything.
            if (resInfoList.isEmpty()) {
                Logger.log(installFailedMsg);
                return;
            }
            // The chooser title here is fixed rather than taken from chooserTitle.
            activity.startActivity(Intent.createChooser(shareIntent, "share"));
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log(installFailedMsg);
        }
    }

}
