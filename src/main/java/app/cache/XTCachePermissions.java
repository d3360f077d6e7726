/*
 * Permission gate for the album opened from the material cache screen. If the needed permissions
 * are already held, a check method launches the album directly. Otherwise it keeps the launch
 * arguments in a pending request held by a static field and asks the system, with request code 22
 * for media or 21 for storage. XTCacheActivity has to pass its permission results to
 * onRequestPermissionsResult, which replays the pending request only when verification of the
 * results succeeds and clears it in every case. Media permission leads to launchAlbumForEdit and
 * storage permission to launchAlbum.
 */
package app.cache;

import android.Manifest;

import com.weltetec.xt.activity.cache.XTCacheActivity;
import com.weltetec.xt.bean.EditIntent;
import com.weltetec.xt.bean.FeatureIntent;
import com.prilaren.album.bean.MediaType;

import java.lang.ref.WeakReference;

import androidx.core.app.ActivityCompat;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

/**
 * @Description 素材缓存界面权限引导辅助类
 */
public final class XTCachePermissions {
    /**
     * One waiting request per kind. Calling the same check again before the system answers
     * replaces the earlier request, so only the newest launch can be replayed.
     */
    public static GrantableRequest pendingStorageGrant;
    public static GrantableRequest pendingMediaGrant;

    public static final String[] STORAGE_PERMISSIONS = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    public static final String[] MEDIA_PERMISSIONS = new String[]{
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_VIDEO
    };

    /**
     * Each request code maps to the field filled by its check method; any other code leaves both
     * fields untouched.
     */
    public static void onRequestPermissionsResult(XTCacheActivity activity, int req, int[] res) {
        switch (req) {
            case 22:
                if (PermissionUtils.verifyPermissions(res) && pendingMediaGrant != null) {
                    pendingMediaGrant.grant();
                }
                // Reset regardless of the outcome, so a denied request is discarded rather than
                // replayed by a later result.
                pendingMediaGrant = null;
                break;
            case 21:
                if (PermissionUtils.verifyPermissions(res) && pendingStorageGrant != null) {
                    pendingStorageGrant.grant();
                }
                pendingStorageGrant = null;
                break;
        }
    }

    public static void checkMediaPermissionAndOpen(XTCacheActivity activity, MediaType tabToShow, MediaType activityType, FeatureIntent featureIntent, EditIntent editIntent) {
        if (PermissionUtils.hasSelfPermissions(activity, MEDIA_PERMISSIONS)) {
            activity.launchAlbumForEdit(tabToShow, activityType, featureIntent, editIntent);
        } else {
            // Stored for onRequestPermissionsResult to pick up when the code-22 answer arrives.
            pendingMediaGrant = new PendingCacheMediaGrant(activity, tabToShow, activityType, featureIntent, editIntent);
            ActivityCompat.requestPermissions(activity, MEDIA_PERMISSIONS, 22);
        }
    }

    public static void checkStoragePermissionAndOpen(XTCacheActivity activity, MediaType tabToShow, MediaType activityType, FeatureIntent featureIntent, EditIntent editIntent) {
        if (PermissionUtils.hasSelfPermissions(activity, STORAGE_PERMISSIONS)) {
            activity.launchAlbum(tabToShow, activityType, featureIntent, editIntent);
        } else {
            pendingStorageGrant = new PendingCacheStorageGrant(activity, tabToShow, activityType, featureIntent, editIntent);
            ActivityCompat.requestPermissions(activity, STORAGE_PERMISSIONS, 21);
        }
    }

    public static final class PendingCacheMediaGrant implements GrantableRequest {
        /**
         * A weak reference keeps the pending request from holding on to the activity. If the
         * activity is gone when permission arrives, grant returns without launching.
         */
        public final WeakReference<XTCacheActivity> activityRef;
        public final MediaType tabToShow;
        public final MediaType activityType;
        public final FeatureIntent featureIntent;
        public final EditIntent editIntent;

        /**
         * Keeps every launch argument so that grant repeats the same launchAlbumForEdit call
         * checkMediaPermissionAndOpen would have made directly.
         */
        public PendingCacheMediaGrant(XTCacheActivity activity, MediaType tabToShow, MediaType activityType, FeatureIntent featureIntent, EditIntent editIntent) {
            this.activityRef = new WeakReference<>(activity);
            this.tabToShow = tabToShow;
            this.activityType = activityType;
            this.featureIntent = featureIntent;
            this.editIntent = editIntent;
        }

        @Override
        public void grant() {
            XTCacheActivity activity = this.activityRef.get();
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

    public static final class PendingCacheStorageGrant implements GrantableRequest {
        /**
         * Follows the media request's weak-reference rule but ends in launchAlbum.
         */
        public final WeakReference<XTCacheActivity> activityRef;
        public final MediaType tabToShow;
        public final MediaType activityType;
        public final FeatureIntent featureIntent;
        public final EditIntent editIntent;

        public PendingCacheStorageGrant(XTCacheActivity activity, MediaType tabToShow, MediaType activityType, FeatureIntent featureIntent, EditIntent editIntent) {
            this.activityRef = new WeakReference<>(activity);
            this.tabToShow = tabToShow;
            this.activityType = activityType;
            this.featureIntent = featureIntent;
            this.editIntent = editIntent;
        }

        @Override
        public void grant() {
            XTCacheActivity activity = this.activityRef.get();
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
