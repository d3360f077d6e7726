/*
 * Drives the camera screen's runtime-permission flow in a fixed order: storage permissions are
 * checked when the screen is shown, and camera access is checked only once storage is granted.
 * Each check either proceeds, asks the system with request code 1 (storage) or 2 (camera plus
 * microphone), or shows a non-cancelable dialog offering app settings or leaving the camera if an
 * earlier denial was persisted in CameraStatusStore. onRequestPermissionsResult routes the
 * system's answer to the granted or denied handlers, which set or clear that persisted flag and
 * dismiss or show the matching dialog.
 */
package app.camera;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.camera.CameraActivity;

import app.dialog.InteractDialog;
import app.permission.MediaPermissions;
import app.permission.PermissionHelper;
import app.prefs.CameraStatusStore;
import app.util.ClickThrottle;
import app.util.ScreenUtils;

import permissions.dispatcher.PermissionUtils;

/**
 * Handles Android runtime permissions on the Camera screen: storage first,
 * then camera + microphone.
 * Shows a dialog with a Settings link when a permission was previously denied.
 */
public class CameraPermissionController extends CameraControllerBase {

    /**
     * Non-null from a show...Dialog call until the matching dismiss; the granted handlers dismiss
     * and null it, so a showing dialog means that permission is still missing.
     */
    public InteractDialog storagePermissionDialog;
    public InteractDialog cameraPermissionDialog;

    public CameraPermissionController(CameraActivity activity) {
        super(activity);
    }

    @Override
    public void onShow() {
        super.onShow();
        checkStoragePermission();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-check while one of the permission dialogs is showing.
        if (storagePermissionDialog != null && storagePermissionDialog.isShowing()) {
            checkStoragePermission();
        } else if (cameraPermissionDialog != null && cameraPermissionDialog.isShowing()) {
            // The camera dialog also restarts from the storage check: with storage granted,
            // onStoragePermissionGranted falls through to checkCameraPermission, so camera state
            // is re-evaluated too, e.g. after returning from settings.
            checkStoragePermission();
        }
    }

    public final void checkCameraPermission() {
        // RECORD_AUDIO is requested together with CAMERA, but only CAMERA decides whether access
        // counts as granted, here and in onRequestPermissionsResult.
        final String[] perms = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        boolean granted = PermissionUtils.hasSelfPermissions(activity, Manifest.permission.CAMERA);
        // A persisted earlier denial skips the system prompt and goes straight to the settings
        // dialog; without the flag, the system is simply asked again.
        if (!granted && CameraStatusStore.readBoolean("cameraPermissionDenied", false)) {
            showCameraPermissionDialog();
        } else {
            if (!granted) {
                // Request code 2 is what onRequestPermissionsResult matches to send the answer to
                // the camera handlers.
                ActivityCompat.requestPermissions(activity, perms, 2);
            } else {
                onCameraPermissionGranted();
            }
        }
    }

    public final void checkStoragePermission() {
        final String[] perms = MediaPermissions.requiredPermissions;
        boolean granted = PermissionUtils.hasSelfPermissions(activity, perms);
        // Same pattern as the camera check, keyed on "sdPermissionDenied" and requiring every
        // entry of MediaPermissions.requiredPermissions.
        if (!granted && CameraStatusStore.readBoolean("sdPermissionDenied", false)) {
            showStoragePermissionDialog();
        } else {
            if (!granted) {
                // Request code 1 routes the answer back to the storage handlers.
                ActivityCompat.requestPermissions(activity, perms, 1);
            } else {
                onStoragePermissionGranted();
            }
        }
    }

    public final void dismissCameraPermissionDialog() {
        if (cameraPermissionDialog != null) {
            cameraPermissionDialog.dismiss();
            cameraPermissionDialog = null;
        }
    }

    public final void dismissStoragePermissionDialog() {
        if (storagePermissionDialog != null) {
            storagePermissionDialog.dismiss();
            storagePermissionDialog = null;
        }
    }

    public void onCameraPermissionDenied() {
        showCameraPermissionDialog();
        // With the flag set, later checks show the dialog instead of requesting again;
        // onCameraPermissionGranted clears it.
        CameraStatusStore.writeBoolean("cameraPermissionDenied", true);
    }

    public void onCameraPermissionGranted() {
        dismissCameraPermissionDialog();
        activity.updateCameraConfig();
        CameraStatusStore.writeBoolean("cameraPermissionDenied", false);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array is ignored, leaving any dialog and persisted flag unchanged.
        if (grantResults.length == 0) return;
        if (requestCode == 1) {
            // Every storage result must be granted; a single denial takes the denied path.
            if (PermissionUtils.verifyPermissions(grantResults)) {
                onStoragePermissionGranted();
            } else {
                onStoragePermissionDenied();
            }
        } else if (requestCode == 2) {
            // Results are matched by permission name, not position; the RECORD_AUDIO entry is
            // skipped, and any result beyond the permissions array is compared with an empty
            // string, which matches nothing.
            for (int index = 0; index < grantResults.length; index++) {
                String permission = index < permissions.length ? permissions[index] : "";
                if (Manifest.permission.CAMERA.equals(permission)) {
                    if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                        onCameraPermissionGranted();
                    } else {
                        onCameraPermissionDenied();
                    }
                }
            }
        }
    }

    public final void onStoragePermissionDenied() {
        showStoragePermissionDialog();
        CameraStatusStore.writeBoolean("sdPermissionDenied", true);
    }

    public final void onStoragePermissionGranted() {
        dismissStoragePermissionDialog();
        // Within this class, granting storage is what starts the camera check, so camera access is
        // only asked for after storage.
        checkCameraPermission();
        activity.getPresetMenu().loadThumbnail(null, false);
        CameraStatusStore.writeBoolean("sdPermissionDenied", false);
    }

    public final void showCameraPermissionDialog() {
        // Returning early keeps repeated denials or onResume re-checks from stacking a second
        // dialog over a visible one.
        if (cameraPermissionDialog != null && cameraPermissionDialog.isShowing()) {
            return;
        }
        String active = getStringRes(R.string.cam_permit_settings);
        cameraPermissionDialog = new InteractDialog(activity)
                .setPanelSize(ScreenUtils.dpToPx(290.0F), ScreenUtils.dpToPx(179.0F))
                .setActiveLabel(active)
                .setInactiveLabel(getStringRes(R.string.cam_permit_later))
                .setContentText(getStringRes(R.string.no_permission_camera_tip))
                .setDismissOnClick(false)
                .setInteractListener(new InteractDialog.EmptyInteractListener() {
                    @Override
                    public void onActive() {
                        // Taps are gated by ClickThrottle with a 500 ms interval; coming back from
                        // settings goes through onResume, which re-checks.
                        if (ClickThrottle.isIntervalElapsed(500L)) {
                            PermissionHelper.openAppSettings(CameraPermissionController.this.activity);
                        }
                    }

                    @Override
                    public void onInactive() {
                        if (ClickThrottle.isIntervalElapsed(500L)) {
                            // Declining leaves the camera screen instead of continuing without the
                            // permission.
                            activity.exitCamera();
                        }
                    }
                });
        cameraPermissionDialog.setCancelable(false).show();
    }

    public final void showStoragePermissionDialog() {
        if (storagePermissionDialog != null && storagePermissionDialog.isShowing()) {
            return;
        }
        String active = getStringRes(R.string.cam_permit_settings);
        // Same panel size, labels and button actions as the camera dialog; only the tip text and
        // the field that holds it differ.
        storagePermissionDialog = new InteractDialog(activity)
                .setPanelSize(ScreenUtils.dpToPx(290.0F), ScreenUtils.dpToPx(179.0F))
                .setActiveLabel(active)
                .setInactiveLabel(getStringRes(R.string.cam_permit_later))
                .setContentText(getStringRes(R.string.no_permission_storage_tip))
                .setDismissOnClick(false)
                .setInteractListener(new InteractDialog.EmptyInteractListener() {
                    @Override
                    public void onActive() {
                        if (ClickThrottle.isIntervalElapsed(500L)) {
                            PermissionHelper.openAppSettings(CameraPermissionController.this.activity);
                        }
                    }

                    @Override
                    public void onInactive() {
                        if (ClickThrottle.isIntervalElapsed(500L)) {
                            activity.exitCamera();
                        }
                    }
                });
        storagePermissionDialog.setCancelable(false).show();
    }
}
