package app.permission;

import android.Manifest;
import android.os.Build;

/**
 * The permissions that reading the user's photos and videos takes: the granular media
 * permissions from Android 13 (API 33) on, the storage permissions before.
 */
public final class MediaPermissions {

    public static final String[] requiredPermissions = needsMediaPermissions()
            ? new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO}
            : new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public static boolean needsMediaPermissions() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }

    private MediaPermissions() {
    }
}
