/*
 * Runs four album or project actions on an XtMainActivity only once the needed runtime permissions
 * are held. Each open method checks its permission set and calls the activity at once if all of
 * them are granted. Otherwise it stores the call in a static pending slot and asks Android under
 * its own request code, 23 to 26. The activity's permission results must be forwarded to
 * onRequestPermissionsResult, which matches the code to its slot, replays the stored call only on
 * full grant, and empties the slot either way. With one slot per code, a second request sent
 * before the answer replaces the first.
 */
package app.activity.callback;

import android.Manifest;

import androidx.core.app.ActivityCompat;

import com.weltetec.xt.activity.XtMainActivity;
import com.weltetec.xt.bean.EditIntent;
import com.weltetec.xt.bean.FeatureIntent;
import com.weltetec.xt.project.bean.ProjectSnapshot;
import com.prilaren.album.bean.MediaType;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

/**
 * 权限回调 静态工具类
 */
public final class PermissionGate {

    /**
     * Read and write external storage, checked by openWithStoragePermission under request code 23.
     */
    public static final String[] storagePermissions = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Image and video media permissions, checked by openWithMediaPermission under request code 24.
     */
    public static final String[] mediaPermissions =
            new String[]{
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VIDEO
            };
    /**
     * Same permissions as storagePermissions, kept as a separate array for openProjectWithStorage
     * and request code 25.
     */
    public static final String[] storagePermissionsAlt =
            new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
    /**
     * Same permissions as mediaPermissions, used by openProjectWithMedia and request code 26.
     */
    public static final String[] mediaPermissionsAlt =
            new String[]{
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.READ_MEDIA_VIDEO
            };

    /**
     * Pending call for request code 23; set only when a request is sent, and reset to null once
     * its result arrives, granted or not.
     */
    public static GrantableRequest pendingStorageGrant;
    /**
     * Pending call for request code 25, stored by openProjectWithStorage.
     */
    public static GrantableRequest pendingSnapshotGrant;
    /**
     * Pending call for request code 26, holding the PendingProjectMediaGrant from
     * openProjectWithMedia.
     */
    public static GrantableRequest pendingSnapshotGrantAlt;
    /**
     * Pending call for request code 24, stored by openWithMediaPermission.
     */
    public static GrantableRequest pendingMediaGrant;

    /**
     * Saved arguments for openAlbum, replayed once storage access is granted; the activity is held
     * weakly so a waiting request does not keep it reachable.
     */
    public static final class PendingStorageGrant implements GrantableRequest {
        public final WeakReference<XtMainActivity> activityRef;
        public final MediaType firstType, secondType;
        public final FeatureIntent featureIntent;
        public final EditIntent editIntent;
        public PendingStorageGrant(XtMainActivity activity, MediaType firstType,
                            MediaType secondType, FeatureIntent featureIntent, EditIntent editIntent) {
            this.activityRef = new WeakReference<>(activity);
            this.firstType = firstType;
            this.secondType = secondType;
            this.featureIntent = featureIntent;
            this.editIntent = editIntent;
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
            // A collected activity leaves nothing to open, so the saved call is dropped.
            XtMainActivity a = activityRef.get();
            if (a == null) {
                return;
            }
            a.openAlbum(firstType, secondType,featureIntent, editIntent);
        }
    }

    /**
     * Same pattern as PendingStorageGrant, but grant replays showAlbum after the media permissions
     * are granted.
     */
    public static final class PendingMediaGrant implements GrantableRequest {
        public final WeakReference<XtMainActivity> activityRef;
        public final MediaType firstType, secondType;
        public final FeatureIntent featureIntent;
        public final EditIntent editIntent;
        public PendingMediaGrant(XtMainActivity activity, MediaType firstType, MediaType secondType,
                          FeatureIntent featureIntent, EditIntent editIntent) {
            this.activityRef = new WeakReference<>(activity);
            this.firstType = firstType;
            this.secondType = secondType;
            this.featureIntent = featureIntent;
            this.editIntent = editIntent;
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
            XtMainActivity a = activityRef.get();
            if (a == null) {
                return;
            }
            a.showAlbum(firstType, secondType, featureIntent, editIntent);
        }
    }

    /**
     * Saved snapshot for resumeSnapshot, replayed after storage permissions are granted under code
     * 25.
     */
    public static final class PendingProjectStorageGrant implements GrantableRequest {
        public final WeakReference<XtMainActivity> activityRef;
        public final ProjectSnapshot snapshot;
        public PendingProjectStorageGrant(XtMainActivity activity, ProjectSnapshot snapshot) {
            this.activityRef = new WeakReference<>(activity);
            this.snapshot = snapshot;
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
            XtMainActivity a = activityRef.get();
            if (a == null) {
                return;
            }
            a.resumeSnapshot(snapshot);
        }
    }

    /**
     * Saved snapshot for reopenSnapshot, replayed after media permissions are granted under code
     * 26.
     */
    public static final class PendingProjectMediaGrant implements GrantableRequest {
        public final WeakReference<XtMainActivity> activityRef;
        public final ProjectSnapshot snapshot;
        public PendingProjectMediaGrant(XtMainActivity activity, ProjectSnapshot snapshot) {
            this.activityRef = new WeakReference<>(activity);
            this.snapshot = snapshot;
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
            XtMainActivity a = activityRef.get();
            if (a == null) {
                return;
            }
            a.reopenSnapshot(snapshot);
        }
    }

    /**
     * If the storage pair is already held, the album opens synchronously; otherwise the outcome
     * arrives later through onRequestPermissionsResult with code 23.
     */
    public static void openWithStoragePermission(XtMainActivity activity, MediaType first, MediaType second,
                                                 FeatureIntent featureIntent, EditIntent editIntent) {
        String[] perms = storagePermissions;
        if (PermissionUtils.hasSelfPermissions(activity, perms)) {
            activity.openAlbum(first, second,featureIntent,editIntent);
        } else {
            // The slot is filled before the request goes out, so the result handler can find it.
            pendingStorageGrant = new PendingStorageGrant(activity, first, second, featureIntent,editIntent);
            ActivityCompat.requestPermissions(activity, perms, 23);
        }
    }

    public static void openWithMediaPermission(XtMainActivity activity, MediaType first, MediaType second,
                                               FeatureIntent featureIntent, EditIntent editIntent) {
        String[] perms = mediaPermissions;
        if (PermissionUtils.hasSelfPermissions(activity, perms)) {
            activity.showAlbum(first, second,featureIntent,editIntent);
        } else {
            pendingMediaGrant = new PendingMediaGrant(activity, first, second, featureIntent, editIntent);
            ActivityCompat.requestPermissions(activity, perms, 24);
        }
    }

    public static void openProjectWithStorage(XtMainActivity activity, ProjectSnapshot snapshot) {
        String[] perms = storagePermissionsAlt;
        if (PermissionUtils.hasSelfPermissions(activity, perms)) {
            activity.resumeSnapshot(snapshot);
        } else {
            pendingSnapshotGrant = new PendingProjectStorageGrant(activity, snapshot);
            ActivityCompat.requestPermissions(activity, perms, 25);
        }
    }

    public static void openProjectWithMedia(XtMainActivity activity, ProjectSnapshot snapshot) {
        String[] perms = mediaPermissionsAlt;
        if (PermissionUtils.hasSelfPermissions(activity, perms)) {
            activity.reopenSnapshot(snapshot);
        } else {
            pendingSnapshotGrantAlt = new PendingProjectMediaGrant(activity, snapshot);
            ActivityCompat.requestPermissions(activity, perms, 26);
        }
    }

    /**
     * PermissionUtils.verifyPermissions is true only when every entry in grantResults is granted.
     * For example, code 24 with one granted and one denied result leaves showAlbum uncalled and
     * still clears pendingMediaGrant. Unknown codes are ignored.
     */
    public static void onRequestPermissionsResult(XtMainActivity activity, int reqCode, int[] grantResults) {
        switch (reqCode) {
            case 23:
                if (PermissionUtils.verifyPermissions(grantResults) && pendingStorageGrant != null) {
                    pendingStorageGrant.grant();
                }
                // Cleared after the check, so a later result for the same code cannot replay a
                // stale call.
                pendingStorageGrant = null;
                break;
            case 24:
                if (PermissionUtils.verifyPermissions(grantResults) && pendingMediaGrant != null) {
                    pendingMediaGrant.grant();
                }
                pendingMediaGrant = null;
                break;
            case 25:
                if (PermissionUtils.verifyPermissions(grantResults) && pendingSnapshotGrant != null) {
                    pendingSnapshotGrant.grant();
                }
                pendingSnapshotGrant = null;
                break;
            case 26:
                if (PermissionUtils.verifyPermissions(grantResults) && pendingSnapshotGrantAlt != null) {
                    pendingSnapshotGrantAlt.grant();
                }
                pendingSnapshotGrantAlt = null;
                break;
            default:
                break;
        }
    }

    /**
     * Static-only helper; the private constructor blocks instantiation.
     */
    private PermissionGate() {}

}
