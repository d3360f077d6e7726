/*
 * Gates opening the album from RamadanSuccessActivity behind a runtime permission request, with
 * one path for the storage pair and one for the media pair. If the permissions are already held,
 * the activity method runs at once. Otherwise the arguments are saved in a pending grant and the
 * system request is sent with code 13 or 14. The activity must forward its permission result to
 * onPermissionResult, which replays the saved call only when every permission was granted and
 * clears the pending grant either way.
 */
package app.dranetra;

import com.weltetec.xt.activity.dranetra.RamadanSuccessActivity;
import com.weltetec.xt.bean.EditIntent;
import com.weltetec.xt.bean.FeatureIntent;
import com.prilaren.album.bean.MediaType;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

public final class RamadanPermissionHelper {
    public static final String[] STORAGE_PERMISSIONS = {
        "android.permission.READ_EXTERNAL_STORAGE",
        "android.permission.WRITE_EXTERNAL_STORAGE"
    };
    public static final String[] MEDIA_PERMISSIONS = {
        "android.permission.READ_MEDIA_IMAGES",
        "android.permission.READ_MEDIA_VIDEO"
    };

    /**
     * Holds at most one pending grant per path; a second request before the result arrives
     * replaces the first, and only the latest call is replayed.
     */
    public static GrantableRequest pendingStorageGrant;
    public static GrantableRequest pendingMediaGrant;

    /**
     * The storage path ends in openAlbum and the media path ends in openAlbumWithIntent, both on
     * the activity.
     */
    public static void requestStorageAccess(RamadanSuccessActivity activity, MediaType primaryType, MediaType secondaryType, FeatureIntent featureIntent, EditIntent intent) {
        if (PermissionUtils.hasSelfPermissions(activity, STORAGE_PERMISSIONS)) {
            activity.openAlbum(primaryType, secondaryType, featureIntent, intent);
            return;
        }

        pendingStorageGrant = new PendingStorageGrant(activity, primaryType, secondaryType, featureIntent, intent);
        // Codes 13 and 14 must match the codes checked in onPermissionResult.
        ActivityCompat.requestPermissions(activity, STORAGE_PERMISSIONS, 13);
    }

    public static void requestMediaAccess(RamadanSuccessActivity activity, MediaType primaryType, MediaType secondaryType, FeatureIntent featureIntent, EditIntent intent) {
        if (PermissionUtils.hasSelfPermissions(activity, MEDIA_PERMISSIONS)) {
            activity.openAlbumWithIntent(primaryType, secondaryType, featureIntent, intent);
            return;
        }

        pendingMediaGrant = new PendingMediaGrant(activity, primaryType, secondaryType, featureIntent, intent);
        ActivityCompat.requestPermissions(activity, MEDIA_PERMISSIONS, 14);
    }

    public static void onPermissionResult(RamadanSuccessActivity activity, int requestCode, int[] grantResults) {
        if (requestCode == 13) {
            // A denial of any permission in the set skips the replay. The field is cleared in both
            // cases, so a later result cannot replay stale arguments.
            if (PermissionUtils.verifyPermissions(grantResults) && pendingStorageGrant != null) {
                pendingStorageGrant.grant();
            }
            pendingStorageGrant = null;
        } else if (requestCode == 14) {
            if (PermissionUtils.verifyPermissions(grantResults) && pendingMediaGrant != null) {
                pendingMediaGrant.grant();
            }
            pendingMediaGrant = null;
        }
    }

    public static final class PendingStorageGrant implements GrantableRequest {
        /**
         * The activity is held weakly so the static pending field does not keep a finished
         * activity alive; the other fields freeze the arguments as they were when the request was
         * made.
         */
        public final WeakReference<RamadanSuccessActivity> activityRef;
        public final MediaType primaryType;
        public final MediaType secondaryType;
        public final FeatureIntent featureIntent;
        public final EditIntent intent;

        public PendingStorageGrant(RamadanSuccessActivity activity, MediaType primaryType, MediaType secondaryType, FeatureIntent featureIntent, EditIntent intent) {
            activityRef = new WeakReference<>(activity);
            this.primaryType = primaryType;
            this.secondaryType = secondaryType;
            this.featureIntent = featureIntent;
            this.intent = intent;
        }

        // No rationale is shown before these requests, so nothing proceeds or cancels them.
        @Override
        public void proceed() {
        }

        @Override
        public void cancel() {
        }

        @Override
        public void grant() {
            // If the activity was collected while the permission dialog was open, the grant does
            // nothing.
            RamadanSuccessActivity activity = activityRef.get();
            if (activity != null) {
                activity.openAlbum(primaryType, secondaryType, featureIntent, intent);
            }
        }
    }

    public static final class PendingMediaGrant implements GrantableRequest {
        /**
         * Uses the same weak hold as PendingStorageGrant, here for pendingMediaGrant.
         */
        public final WeakReference<RamadanSuccessActivity> activityRef;
        public final MediaType primaryType;
        public final MediaType secondaryType;
        public final FeatureIntent featureIntent;
        public final EditIntent intent;

        public PendingMediaGrant(RamadanSuccessActivity activity, MediaType primaryType, MediaType secondaryType, FeatureIntent featureIntent, EditIntent intent) {
            activityRef = new WeakReference<>(activity);
            this.primaryType = primaryType;
            this.secondaryType = secondaryType;
            this.featureIntent = featureIntent;
            this.intent = intent;
        }

        // No rationale is shown before these requests, so nothing proceeds or cancels them.
        @Override
        public void proceed() {
        }

        @Override
        public void cancel() {
        }

        @Override
        public void grant() {
            // Skipped when the activity is gone; otherwise replays the media path's call with the
            // saved arguments.
            RamadanSuccessActivity activity = activityRef.get();
            if (activity != null) {
                activity.openAlbumWithIntent(primaryType, secondaryType, featureIntent, intent);
            }
        }
    }
}
