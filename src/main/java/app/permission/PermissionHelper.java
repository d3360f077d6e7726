package app.permission;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import com.cherisher.face.beauty.editor.R;

import app.dialog.InteractDialog;
import app.util.ScreenUtils;
import permissions.dispatcher.PermissionUtils;

/**
 * The media permission request of the screens and the steps after its result: a refusal the
 * system will still ask again about goes to the caller's denied step, a refusal for good to its
 * own step, and the denied dialog sends the user to the app's settings page.
 */
public final class PermissionHelper {

    /** Request code of requestPermission; the album and project flows use 23 to 26. */
    public static final int REQUEST_MEDIA = 22;

    public static boolean hasPermissions(Activity activity) {
        return PermissionUtils.hasSelfPermissions(activity, MediaPermissions.requiredPermissions);
    }

    public static boolean needsPermission(Activity activity) {
        return !hasPermissions(activity);
    }

    /**
     * True when the media permissions were refused once and the system would still ask again.
     */
    public static boolean shouldShowStorageRationale(Activity activity) {
        return PermissionUtils.shouldShowRequestPermissionRationale(activity, MediaPermissions.requiredPermissions);
    }

    public static void requestPermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, MediaPermissions.requiredPermissions, REQUEST_MEDIA);
    }

    /**
     * An empty result (the request was interrupted) runs nothing. Null steps are skipped.
     */
    public static void onPermissionResult(Activity activity, String[] permissions, int[] grantResults,
                                          Runnable onDenied, Runnable onGranted, Runnable onDeniedForGood) {
        if (grantResults == null || grantResults.length == 0) {
            return;
        }
        Runnable step;
        if (PermissionUtils.verifyPermissions(grantResults)) {
            step = onGranted;
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(activity, permissions)) {
            step = onDenied;
        } else {
            step = onDeniedForGood;
        }
        if (step != null) {
            step.run();
        }
    }

    /**
     * Same steps as onPermissionResult, the granted step first.
     */
    public static void onRequestPermissionsResult(Activity activity, String[] permissions, int[] grantResults,
                                                  Runnable onGranted, Runnable onDenied, Runnable onDeniedForGood) {
        onPermissionResult(activity, permissions, grantResults, onDenied, onGranted, onDeniedForGood);
    }

    public static void showPermissionDeniedDialog(Activity activity) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        new InteractDialog(activity)
                .setPanelSize(ScreenUtils.dpToPx(290.0F), ScreenUtils.dpToPx(179.0F))
                .setContentText(activity.getString(R.string.permission_denied_tip))
                .setInactiveLabel(activity.getString(R.string.permission_later))
                .setActiveLabel(activity.getString(R.string.permission_settings))
                .setListener(new InteractDialog.EmptyInteractListener() {
                    @Override
                    public void onActive() {
                        openAppSettings(activity);
                    }
                })
                .show();
    }

    public static void openAppSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }

    private PermissionHelper() {
    }
}
