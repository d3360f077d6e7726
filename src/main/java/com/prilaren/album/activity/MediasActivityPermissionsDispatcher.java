/*
 * Runs two MediasActivity actions only when their runtime permissions are granted: loadData needs
 * storage read access, and takePhoto needs camera and storage read and write access. When the
 * permissions are already held, the action runs at once. Otherwise the permissions are requested
 * under their own request code, and onRequestPermissionsResult, which the activity must forward
 * to, sends the result to the matching flow. For the photo flow, a pending request keeps the media
 * type so the photo can be taken once the permissions are granted.
 */
package com.prilaren.album.activity;

import androidx.core.app.ActivityCompat;

import com.prilaren.album.bean.MediaType;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

import java.lang.ref.WeakReference;

final class MediasActivityPermissionsDispatcher {
    /**
     * Request codes 0 and 1 tell the two flows apart in the result callback.
     */
    private static final int REQUEST_LOADDATA = 0;

    private static final String[] PERMISSION_LOADDATA = {"android.permission.READ_EXTERNAL_STORAGE"};


    private MediasActivityPermissionsDispatcher() {
    }

    static void loadDataWithPermissionCheck(MediasActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_LOADDATA)) {
            target.loadData();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_LOADDATA, REQUEST_LOADDATA);
        }
    }

    static void onRequestPermissionsResult(MediasActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_LOADDATA:
                // If the load-data permission is refused, nothing is called back.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.loadData();
                }
                break;
            case REQUEST_TAKEPHOTO:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    if (PENDING_TAKEPHOTO != null) {
                        PENDING_TAKEPHOTO.grant();
                    }
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_TAKEPHOTO)) {
                    target.onPermissionNeverAsk();
                } else {
                    target.onPermissionDenied();
                }
                // The pending request is cleared after every outcome, so an old request is never
                // granted later.
                PENDING_TAKEPHOTO = null;
                break;
            default:
                break;
        }
    }


    private static final int REQUEST_TAKEPHOTO = 1;

    private static final String[] PERMISSION_TAKEPHOTO = {
            "android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};

    /**
     * Holds at most one pending request; a new photo request replaces the old one.
     */
    private static GrantableRequest PENDING_TAKEPHOTO;

    static void takePhotoWithPermissionCheck(MediasActivity target, MediaType mediaType) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_TAKEPHOTO)) {
            target.takePhoto(mediaType);
        } else {
            PENDING_TAKEPHOTO = new MediasActivityTakePhotoPermissionRequest(target, mediaType);
            ActivityCompat.requestPermissions(target, PERMISSION_TAKEPHOTO, REQUEST_TAKEPHOTO);
        }
    }

    private static final class MediasActivityTakePhotoPermissionRequest implements GrantableRequest {
        /**
         * A weak reference, so the static pending request does not keep the activity alive; each
         * callback does nothing once the activity has been collected.
         */
        private final WeakReference<MediasActivity> weakTarget;

        private final MediaType mediaType;

        private MediasActivityTakePhotoPermissionRequest(MediasActivity target, MediaType mediaType) {
            this.weakTarget = new WeakReference<>(target);

            this.mediaType = mediaType;
        }

        @Override
        public void proceed() {
            MediasActivity target = weakTarget.get();
            if (target == null) return;
            // Asks again for the same permissions under the same request code, so the result comes
            // back through the same branch.
            ActivityCompat.requestPermissions(target, PERMISSION_TAKEPHOTO, REQUEST_TAKEPHOTO);
        }

        @Override
        public void cancel() {
            MediasActivity target = weakTarget.get();
            if (target == null) return;
            target.onPermissionDenied();
        }

        @Override
        public void grant() {
            MediasActivity target = weakTarget.get();
            if (target == null) return;
            target.takePhoto(mediaType);
        }
    }
}
