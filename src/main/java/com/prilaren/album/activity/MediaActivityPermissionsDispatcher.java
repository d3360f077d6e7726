/*
 * Gates MediaActivity.loadData behind the read-external-storage permission. If the permission is
 * held, it loads at once. Otherwise it stores a pending request in a static field and asks the
 * system; onRequestPermissionsResult then runs the pending load if the permission was granted. The
 * pending request holds the activity only weakly.
 */
package com.prilaren.album.activity;

import android.Manifest;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

public final class MediaActivityPermissionsDispatcher {

    private static final String[] PERMISSION_LOADDATA = {Manifest.permission.READ_EXTERNAL_STORAGE};

    private static final int REQUEST_LOADDATA = 0;

    /**
     * Holds one pending request at a time; each new check replaces the previous one.
     */
    private static GrantableRequest PENDING_LOADDATA;

    private MediaActivityPermissionsDispatcher() {
    }

    public static void loadDataWithPermissionCheck(MediaActivity target, boolean loadFromDisk) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_LOADDATA)) {
            target.loadData(loadFromDisk);
        } else {
            PENDING_LOADDATA = new MediaActivityLoadDataPermissionRequest(target, loadFromDisk);
            ActivityCompat.requestPermissions(target, PERMISSION_LOADDATA, REQUEST_LOADDATA);
        }
    }

    public static void onRequestPermissionsResult(MediaActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_LOADDATA: {
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    if (PENDING_LOADDATA != null) {
                        PENDING_LOADDATA.grant();
                    }
                }
                // Cleared whether or not permission was granted, so a denied request never loads
                // later.
                PENDING_LOADDATA = null;
                break;
            }
            default:
                break;
        }
    }

    public static final class MediaActivityLoadDataPermissionRequest implements GrantableRequest {
        private final WeakReference<MediaActivity> weakTarget;

        /**
         * Holds the loadFromDisk flag passed to loadDataWithPermissionCheck, which grant forwards
         * to loadData.
         */
        private final boolean hasPermission;

        private MediaActivityLoadDataPermissionRequest(MediaActivity target, boolean hasPermission) {
            this.weakTarget = new WeakReference<MediaActivity>(target);
            this.hasPermission = hasPermission;
        }

        @Override
        public void grant() {
            // The activity may have been garbage-collected while the permission dialog was shown;
            // in that case nothing is loaded.
            MediaActivity target = weakTarget.get();
            if (target == null) {
                return;
            }
            target.loadData(hasPermission);
        }

        public void proceed() {
            MediaActivity target = weakTarget.get();
            if (target == null) {
                return;
            }
            ActivityCompat.requestPermissions(target, PERMISSION_LOADDATA, REQUEST_LOADDATA);
        }

        public void cancel() {
        }
    }
}
