/*
 * Holds process-wide static state for the uninstall flow: the step and finish callbacks, the icon
 * resource, and the cache and resource sizes. start() seeds the sizes from UninstallPrefs and
 * stores the callbacks. setCacheSize and setResourceSize then persist each new size and push it to
 * the size dialog and the activity, but only while their weak references still resolve. The weak
 * references keep this static holder from pinning a closed activity or dialog in memory.
 */
package app.uninstall;

import app.uninstall.data.UninstallPrefs;
import app.uninstall.dialog.SizeDialog;
import uninstall.event.UninstallEventTracker;

import com.prilaren.uninstall.activity.UninstallActivity;

import java.lang.ref.WeakReference;

public class UninstallState {

    /**
     * May be null or already cleared, so every reader checks both the reference and its referent
     * before use.
     */
    public static WeakReference<UninstallActivity> activityRef;

    public static StepListener stepListener;
    public static FinishCallback finishCallback;

    public static WeakReference<SizeDialog> sizeDialogRef;

    /**
     * Both sizes stay 0 until start() or a setter runs.
     */
    public static float cacheSize;
    public static float resourceSize;

    public static int iconRes;

    public static void start(int iconRes, StepListener stepListener, FinishCallback finishCallback) {

        // A pending flag left in prefs is reported once and then reset, so the next start() does
        // not report it again.
        if (UninstallPrefs.getInstance().isGotoSystemUninstallPage()) {
            UninstallEventTracker.trackRetainDialogLoginApp();
            UninstallPrefs.getInstance().setGotoSystemUninstallPage(false);
        }

        cacheSize = UninstallPrefs.getInstance().getCacheSize();
        resourceSize = UninstallPrefs.getInstance().getResourceSize();
        UninstallState.iconRes = iconRes;

        UninstallState.stepListener = stepListener;
        UninstallState.finishCallback = finishCallback;
    }

    /**
     * isFromUser controls both the success event and, through setCacheSizeAnimated, whether the
     * dialog shows a success toast.
     */
    public static void setCacheSize(float cacheSize, boolean isFromUser) {

        if (isFromUser) {
            UninstallEventTracker.trackCleanCacheSuccess();
        }

        UninstallState.cacheSize = cacheSize;
        UninstallPrefs.getInstance().setCacheSize(cacheSize);

        // The dialog is updated only while it is registered here; SizeDialog clears this reference
        // when it detaches from its window.
        if (sizeDialogRef != null) {
            SizeDialog dialog = sizeDialogRef.get();
            if (dialog != null) {
                dialog.setCacheSizeAnimated(cacheSize, isFromUser);
            }
        }

        if (activityRef != null) {
            UninstallActivity activity = activityRef.get();
            if (activity != null) {
                activity.onDataChanged();
            }
        }
    }

    /**
     * Mirrors setCacheSize for the resource size, with its own success event.
     */
    public static void setResourceSize(float resourceSize, boolean isFromUser) {

        if (isFromUser) {
            UninstallEventTracker.trackCleanResourceSuccess();
        }

        UninstallState.resourceSize = resourceSize;
        UninstallPrefs.getInstance().setResourceSize(resourceSize);

        if (sizeDialogRef != null) {
            SizeDialog dialog = sizeDialogRef.get();
            if (dialog != null) {
                dialog.setResourceSizeAnimated(resourceSize, isFromUser);
            }
        }

        if (activityRef != null) {
            UninstallActivity activity = activityRef.get();
            if (activity != null) {
                activity.onDataChanged();
            }
        }
    }

    public interface StepListener {

        void onScanStart();

        void onScanDone();

        void onCleanStart();

        void onCleanDone();

        void onResultShown();

        void onDismissed();
    }

    public interface FinishCallback {

        void onFinished();
    }
}
