/*
 * Wraps runtime permission requests for ImageEditActivity. Each request method calls the
 * activity's matching granted callback at once if the permissions are already held, and otherwise
 * asks the system with a fixed request code. onPermissionResult expects those codes back and runs
 * the same callback when verifyPermissions accepts the results. Codes 2 to 5, 8 and 9 call fixed
 * activity methods. Codes 6, 7, 10 and 11 run a GrantableRequest held in a static field, which
 * lets the indexed requests carry their index until the result arrives.
 */
package app.imageedit.ui;

import android.Manifest;

import com.weltetec.xt.activity.image.ImageEditActivity;

import androidx.core.app.ActivityCompat;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

/**
 * Centralized permission requests for ImageEditActivity.
 */
public final class PermissionHelper {

    /**
     * Storage arrays list the external storage read and write permissions. Media arrays list the
     * granular READ_MEDIA permissions used on newer Android releases; the caller chooses which set
     * to request.
     */
    public static final String[] STORAGE_PERMS_LOAD = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };
    public static final String[] STORAGE_PERMS_SAVE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };
    public static final String[] MEDIA_PERMS_SAVE = {
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_VIDEO,
    };

    public static final String[] MEDIA_PERMS_LOAD = {
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_VIDEO,
    };

    public static final String[] STORAGE_PERMS_INDEXED = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };
    public static final String[] MEDIA_PERMS_INDEXED = {
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_VIDEO,
    };

    public static final String[] STORAGE_PERMS_EXPORT = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };
    public static final String[] MEDIA_PERMS_EXPORT = {
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_VIDEO,
    };

    /**
     * When PermissionUtils.hasSelfPermissions returns true, the granted callback runs at once. Otherwise code 2 is passed
     * on, and case 2 of onPermissionResult makes the same call later.
     */
    public static void requestLoadStorage(ImageEditActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, STORAGE_PERMS_LOAD)) {
            activity.onLoadStorageGranted();
        } else {
            ActivityCompat.requestPermissions(activity, STORAGE_PERMS_LOAD, 2);
        }
    }

    /**
     * Code 4 routes a later grant back to onSaveStorageGranted.
     */
    public static void requestSaveStorage(ImageEditActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, STORAGE_PERMS_SAVE)) {
            activity.onSaveStorageGranted();
        } else {
            ActivityCompat.requestPermissions(activity, STORAGE_PERMS_SAVE, 4);
        }
    }

    /**
     * Code 5 routes a later grant back to onSaveMediaGranted.
     */
    public static void requestSaveMedia(ImageEditActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, MEDIA_PERMS_SAVE)) {
            activity.onSaveMediaGranted();
        } else {
            ActivityCompat.requestPermissions(activity, MEDIA_PERMS_SAVE, 5);
        }
    }

    /**
     * Code 3 routes a later grant back to onLoadMediaGranted.
     */
    public static void requestLoadMedia(ImageEditActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, MEDIA_PERMS_LOAD)) {
            activity.onLoadMediaGranted();
        } else {
            ActivityCompat.requestPermissions(activity, MEDIA_PERMS_LOAD, 3);
        }
    }

    /**
     * The index cannot travel through the system request, so it is kept in pendingStorageCallback
     * and used in case 6. A second call before the result arrives replaces the stored index.
     */
    public static void requestIndexedStorage(ImageEditActivity activity, int index) {
        if (PermissionUtils.hasSelfPermissions(activity, STORAGE_PERMS_INDEXED)) {
            activity.onIndexedStorageGranted(index);
        } else {
            pendingStorageCallback = new StorageGrantCallback(activity, index);
            ActivityCompat.requestPermissions(activity, STORAGE_PERMS_INDEXED, 6);
        }
    }

    /**
     * Same as the storage variant, but with pendingMediaCallback and code 7.
     */
    public static void requestIndexedMedia(ImageEditActivity activity, int index) {
        if (PermissionUtils.hasSelfPermissions(activity, MEDIA_PERMS_INDEXED)) {
            activity.onIndexedMediaGranted(index);
        } else {
            pendingMediaCallback = new MediaGrantCallback(activity, index);
            ActivityCompat.requestPermissions(activity, MEDIA_PERMS_INDEXED, 7);
        }
    }

    /**
     * Export requests use codes 8 and 9, which onPermissionResult sends to the same granted
     * callbacks.
     */
    public static void requestExportStorage(ImageEditActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, STORAGE_PERMS_EXPORT)) {
            activity.onExportStorageGranted();
        } else {
            ActivityCompat.requestPermissions(activity, STORAGE_PERMS_EXPORT, 8);
        }
    }

    public static void requestExportMedia(ImageEditActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, MEDIA_PERMS_EXPORT)) {
            activity.onExportMediaGranted();
        } else {
            ActivityCompat.requestPermissions(activity, MEDIA_PERMS_EXPORT, 9);
        }
    }

    public static final String[] STORAGE_PERMS_SPARE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };
    public static final String[] MEDIA_PERMS_SPARE = {
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_VIDEO,
    };

    /**
     * Pending requests for codes 6, 7, 10 and 11. Each one is cleared once its result is handled,
     * whether or not the permissions were granted.
     */
    public static GrantableRequest pendingStorageCallback;
    public static GrantableRequest pendingMediaCallback;
    public static GrantableRequest pendingCallbackTen;
    public static GrantableRequest pendingCallbackEleven;


    /**
     * Dispatches a permission request result by its request code.
     */
    public static void onPermissionResult(ImageEditActivity activity, int requestCode, int[] grantResults) {
        // Codes match those passed to requestPermissions in this class; any other code falls to
        // default and is ignored. A denied result runs no callback.
        switch (requestCode) {
            case 2:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.onLoadStorageGranted();
                }
                break;
            case 3:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.onLoadMediaGranted();
                }
                break;
            case 4:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.onSaveStorageGranted();
                }
                break;
            case 5:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.onSaveMediaGranted();
                }
                break;
            case 6:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    if (pendingStorageCallback != null) {
                        pendingStorageCallback.grant();
                    }
                }
                // Cleared outside the grant check, so a denied result does not leave an old index
                // to run on a later code 6 result.
                pendingStorageCallback = null;
                break;
            case 7:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    if (pendingMediaCallback != null) {
                        pendingMediaCallback.grant();
                    }
                }
                pendingMediaCallback = null;
                break;
            case 8:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.onExportStorageGranted();
                }
                break;
            case 9:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.onExportMediaGranted();
                }
                break;
            case 10:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    if (pendingCallbackTen != null) {
                        pendingCallbackTen.grant();
                    }
                }
                // As with codes 6 and 7, the pending request is cleared on every result for this
                // code.
                pendingCallbackTen = null;
                break;
            case 11:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    if (pendingCallbackEleven != null) {
                        pendingCallbackEleven.grant();
                    }
                }
                pendingCallbackEleven = null;
                break;
            default:
                // ignore
        }
    }

    /**
     * Holds the activity through a WeakReference, so the static pending field does not keep a
     * finished activity reachable. grant and proceed do nothing once the activity has been
     * collected.
     */
    public static final class StorageGrantCallback implements GrantableRequest {
        public final java.lang.ref.WeakReference<ImageEditActivity> activityRef;
        public final int index;

        public StorageGrantCallback(ImageEditActivity activity, int index) {
            this.activityRef = new java.lang.ref.WeakReference<>(activity);
            this.index = index;
        }

        @Override
        public void grant() {
            ImageEditActivity activity = activityRef.get();
            if (activity == null) return;
            activity.onIndexedStorageGranted(index);
        }

        @Override
        public void proceed() {
            ImageEditActivity activity = activityRef.get();
            if (activity == null) return;
            // Asks again with code 6, so the result is dispatched by that case in
            // onPermissionResult.
            ActivityCompat.requestPermissions(activity, STORAGE_PERMS_INDEXED, 6);
        }

        @Override
        public void cancel() {
        }
    }

    /**
     * Media counterpart of StorageGrantCallback: grant calls onIndexedMediaGranted, and proceed
     * asks again with code 7.
     */
    public static final class MediaGrantCallback implements GrantableRequest {
        public final java.lang.ref.WeakReference<ImageEditActivity> activityRef;
        public final int index;

        public MediaGrantCallback(ImageEditActivity activity, int index) {
            this.activityRef = new java.lang.ref.WeakReference<>(activity);
            this.index = index;
        }

        @Override
        public void grant() {
            ImageEditActivity activity = activityRef.get();
            if (activity == null) return;
            activity.onIndexedMediaGranted(index);
        }

        @Override
        public void proceed() {
            ImageEditActivity activity = activityRef.get();
            if (activity == null) return;
            ActivityCompat.requestPermissions(activity, MEDIA_PERMS_INDEXED, 7);
        }

        @Override
        public void cancel() {
        }
    }
}
