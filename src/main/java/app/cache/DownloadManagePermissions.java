/*
 * Permission gate for opening the album from the download manager screen. If the permissions are
 * already held, each check method launches the album at once. Otherwise it parks a pending request
 * in a static field and asks the system, using request code 1 for the media pair and 0 for the
 * storage pair. The activity must forward its permission results to onRequestPermissionsResult,
 * which runs the parked request's grant when the results pass verification and clears the field
 * either way. The media path ends in launchAlbumForEdit and the storage path in launchAlbum.
 */
package app.cache;

import android.Manifest;

import com.weltetec.xt.activity.cache.DownloadManageActivity;
import com.weltetec.xt.bean.EditIntent;
import com.weltetec.xt.bean.FeatureIntent;
import com.prilaren.album.bean.MediaType;

import java.lang.ref.WeakReference;

import androidx.core.app.ActivityCompat;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

/**
 * @Description 下载管理界面权限引导辅助类
 */
public final class DownloadManagePermissions {
    /**
     * Holds at most one waiting request per permission kind. A second check made before the result
     * arrives overwrites the first, so only the latest launch can be replayed.
     */
    public static GrantableRequest mediaGrant;
    public static GrantableRequest storageGrant;

    public static final String[] STORAGE_PERMS = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    public static final String[] MEDIA_PERMS = new String[]{
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_VIDEO
    };

    /**
     * Matches the request code to the field it was stored in; codes other than 0 and 1 are
     * ignored.
     */
    public static void onRequestPermissionsResult(DownloadManageActivity activity, int reqCode, int[] res) {
        switch (reqCode) {
            case 0:
                if (PermissionUtils.verifyPermissions(res) && storageGrant != null) {
                    storageGrant.grant();
                }
                // Cleared even on denial, so a later result with the same code cannot replay an
                // old launch.
                storageGrant = null;
                break;
            case 1:
                if (PermissionUtils.verifyPermissions(res) && mediaGrant != null) {
                    mediaGrant.grant();
                }
                mediaGrant = null;
                break;
        }
    }

    public static void checkMediaPermissionAndOpen(DownloadManageActivity activity, MediaType tabToShow, MediaType activityType, FeatureIntent featureIntent, EditIntent editIntent) {
        if (PermissionUtils.hasSelfPermissions(activity, MEDIA_PERMS)) {
            activity.launchAlbumForEdit(tabToShow, activityType, featureIntent, editIntent);
        } else {
            // The pending launch is stored here for onRequestPermissionsResult to pick up under
            // code 1.
            mediaGrant = new PendingMediaGrant(activity, tabToShow, activityType, featureIntent, editIntent);
            ActivityCompat.requestPermissions(activity, MEDIA_PERMS, 1);
        }
    }

    public static void checkStoragePermissionAndOpen(DownloadManageActivity activity, MediaType tabToShow, MediaType activityType, FeatureIntent featureIntent, EditIntent editIntent) {
        if (PermissionUtils.hasSelfPermissions(activity, STORAGE_PERMS)) {
            activity.launchAlbum(tabToShow, activityType, featureIntent, editIntent);
        } else {
            storageGrant = new PendingStorageGrant(activity, tabToShow, activityType, featureIntent, editIntent);
            ActivityCompat.requestPermissions(activity, STORAGE_PERMS, 0);
        }
    }

    public static final class PendingMediaGrant implements GrantableRequest {
        /**
         * Weak, so a waiting request does not keep the activity reachable. If the activity has
         * been collected, grant silently does nothing.
         */
        public final WeakReference<DownloadManageActivity> activityRef;
        public final MediaType tabToShow;
        public final MediaType activityType;
        public final FeatureIntent featureIntent;
        public final EditIntent editIntent;

        /**
         * Captures the four launch arguments so that grant can repeat the exact call
         * checkMediaPermissionAndOpen would have made.
         */
        public PendingMediaGrant(DownloadManageActivity activity, MediaType tabToShow, MediaType activityType, FeatureIntent featureIntent, EditIntent editIntent) {
            this.activityRef = new WeakReference<>(activity);
            this.tabToShow = tabToShow;
            this.activityType = activityType;
            this.featureIntent = featureIntent;
            this.editIntent = editIntent;
        }

        @Override
        public void grant() {
            DownloadManageActivity activity = this.activityRef.get();
            if (activity == null) return;
            activity.launchAlbumForEdit(this.tabToShow, this.activityType, this.featureIntent, this.editIntent);
        }

        @Override
        public void proceed() {
        }

        @Override
        public void cancel() {
        }
    }

    public static final class PendingStorageGrant implements GrantableRequest {
        /**
         * Follows the same weak-reference rule as the media request, but grant ends in launchAlbum
         * instead.
         */
        public final WeakReference<DownloadManageActivity> activityRef;
        public final MediaType tabToShow;
        public final MediaType activityType;
        public final FeatureIntent featureIntent;
        public final EditIntent editIntent;

        public PendingStorageGrant(DownloadManageActivity activity, MediaType tabToShow, MediaType activityType, FeatureIntent featureIntent, EditIntent editIntent) {
            this.activityRef = new WeakReference<>(activity);
            this.tabToShow = tabToShow;
            this.activityType = activityType;
            this.featureIntent = featureIntent;
            this.editIntent = editIntent;
        }

        @Override
        public void grant() {
            DownloadManageActivity activity = this.activityRef.get();
            if (activity == null) return;
            activity.launchAlbum(this.tabToShow, this.activityType, this.featureIntent, this.editIntent);
        }

        @Override
        public void proceed() {
        }

        @Override
        public void cancel() {
        }
    }
}
