package app.videoedit;

import com.weltetec.xt.activity.video.VideoEditActivity;

import m.a.a_2;
import m.a.b_2;

/**
 * Request codes: 15 storage then showExportDialogB, 16 media then showExportDialogAlt, 17 storage
 * then goToAlbum, 18 media then goBackToAlbum. Each request code must match its case in
 * onPermissionResult.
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

    public static a_2 pendingGrantA;
    public static a_2 pendingGrantB;

    /**
     * When the check passes, the dialog is shown directly without a request.
     */
    public static void requestMediaAccess(VideoEditActivity activity) {
        if (b_2.b(activity, MEDIA_PERMISSIONS)) {
            activity.showExportDialogAlt();
            return;
        }
        c.j.d.b_2.p(activity, MEDIA_PERMISSIONS, 16);
    }

    public static void requestStorageAccess(VideoEditActivity activity) {
        if (b_2.b(activity, STORAGE_PERMISSIONS)) {
            activity.showExportDialogB();
            return;
        }
        c.j.d.b_2.p(activity, STORAGE_PERMISSIONS, 15);
    }

    /**
     * Only codes 15 to 20 are acted on, and other codes are ignored. Cases 19 and 20 clear their
     * pending grant whatever the result, so it runs at most once.
     */
    public static void onPermissionResult(VideoEditActivity activity, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case 15:
                if (b_2.e(grantResults)) {
                    activity.showExportDialogB();
                }
                break;
            case 16:
                if (b_2.e(grantResults)) {
                    activity.showExportDialogAlt();
                }
                break;
            case 17:
                if (b_2.e(grantResults)) {
                    activity.goToAlbum();
                }
                break;
            case 18:
                if (b_2.e(grantResults)) {
                    activity.goBackToAlbum();
                }
                break;
            case 19:
                if (b_2.e(grantResults) && pendingGrantA != null) {
                    pendingGrantA.grant();
                }
                pendingGrantA = null;
                break;
            case 20:
                if (b_2.e(grantResults) && pendingGrantB != null) {
                    pendingGrantB.grant();
                }
                pendingGrantB = null;
                break;
            default:
                break;
        }
    }

    /**
     * Uses the _B arrays with code 18, so its result leads to goBackToAlbum, not the export
     * dialog.
     */
    public static void requestMediaAccessB(VideoEditActivity activity) {
        if (b_2.b(activity, MEDIA_PERMISSIONS_B)) {
            activity.goBackToAlbum();
            return;
        }
        c.j.d.b_2.p(activity, MEDIA_PERMISSIONS_B, 18);
    }

    public static void requestStorageAccessB(VideoEditActivity activity) {
        if (b_2.b(activity, STORAGE_PERMISSIONS_B)) {
            activity.goToAlbum();
            return;
        }
        c.j.d.b_2.p(activity, STORAGE_PERMISSIONS_B, 17);
    }
}
