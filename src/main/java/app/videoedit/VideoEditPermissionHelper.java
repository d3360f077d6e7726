/*
 * Gates the save and back actions of VideoEditActivity behind runtime permissions, with a
 * storage-set variant and a media-set variant for each action. Each entry point calls the matching
 * granted method at once when the permissions are held. Otherwise it sends a request whose code
 * alone identifies the action. Because onRequestPermissionsResult receives the activity again, no
 * arguments are saved between the request and the result, and a denial simply leaves the action
 * undone.
 */
package app.videoedit;

import com.weltetec.xt.activity.video.VideoEditActivity;

import androidx.core.app.ActivityCompat;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

/**
 * Request codes: 15 storage then the legacy save, 16 media then the save, 17 storage then the
 * legacy back, 18 media then the back. Each request code must match its case in
 * onRequestPermissionsResult.
 */
public final class VideoEditPermissionHelper {
    public static final String[] STORAGE_PERMISSIONS = {
        "android.permission.READ_EXTERNAL_STORAGE",
        "android.permission.WRITE_EXTERNAL_STORAGE"
    };
    public static final String[] MEDIA_PERMISSIONS = {
        "android.permission.READ_MEDIA_IMAGES",
        "android.permission.READ_MEDIA_VIDEO"
    };
    /**
     * The _B arrays hold the same permissions as the first pair and serve the back actions.
     */
    public static final String[] STORAGE_PERMISSIONS_B = {
        "android.permission.READ_EXTERNAL_STORAGE",
        "android.permission.WRITE_EXTERNAL_STORAGE"
    };
    public static final String[] MEDIA_PERMISSIONS_B = {
        "android.permission.READ_MEDIA_IMAGES",
        "android.permission.READ_MEDIA_VIDEO"
    };
    public static final String[] STORAGE_PERMISSIONS_C = {
        "android.permission.READ_EXTERNAL_STORAGE",
        "android.permission.WRITE_EXTERNAL_STORAGE"
    };
    public static final String[] MEDIA_PERMISSIONS_C = {
        "android.permission.READ_MEDIA_IMAGES",
        "android.permission.READ_MEDIA_VIDEO"
    };

    /**
     * Replayed and then cleared by result codes 19 and 20 respectively.
     */
    public static GrantableRequest pendingGrantA;
    public static GrantableRequest pendingGrantB;

    public static void saveWithPermissionCheck(VideoEditActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, MEDIA_PERMISSIONS)) {
            activity.onSavePermissionGranted();
            return;
        }
        ActivityCompat.requestPermissions(activity, MEDIA_PERMISSIONS, 16);
    }

    public static void saveLegacyWithPermissionCheck(VideoEditActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, STORAGE_PERMISSIONS)) {
            activity.onSaveLegacyPermissionGranted();
            return;
        }
        ActivityCompat.requestPermissions(activity, STORAGE_PERMISSIONS, 15);
    }

    /**
     * verifyPermissions must report every permission in the set as granted before a callback runs;
     * a denial in any case calls nothing on the activity.
     */
    public static void onRequestPermissionsResult(VideoEditActivity activity, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case 15:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.onSaveLegacyPermissionGranted();
                }
                break;
            case 16:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.onSavePermissionGranted();
                }
                break;
            case 17:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.onBackLegacyPermissionGranted();
                }
                break;
            case 18:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.onBackPermissionGranted();
                }
                break;
            // Codes 19 and 20 replay a stored grant, then clear it whether or not the result was
            // granted.
            case 19:
                if (PermissionUtils.verifyPermissions(grantResults) && pendingGrantA != null) {
                    pendingGrantA.grant();
                }
                pendingGrantA = null;
                break;
            case 20:
                if (PermissionUtils.verifyPermissions(grantResults) && pendingGrantB != null) {
                    pendingGrantB.grant();
                }
                pendingGrantB = null;
                break;
            // Any other code is ignored.
            default:
                break;
        }
    }

    /**
     * The back actions use the _B arrays with codes 18 and 17, which keeps their results apart
     * from the save codes 16 and 15.
     */
    public static void backWithPermissionCheck(VideoEditActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, MEDIA_PERMISSIONS_B)) {
            activity.onBackPermissionGranted();
            return;
        }
        ActivityCompat.requestPermissions(activity, MEDIA_PERMISSIONS_B, 18);
    }

    public static void backLegacyWithPermissionCheck(VideoEditActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, STORAGE_PERMISSIONS_B)) {
            activity.onBackLegacyPermissionGranted();
            return;
        }
        ActivityCompat.requestPermissions(activity, STORAGE_PERMISSIONS_B, 17);
    }
}
