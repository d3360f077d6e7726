/*
 * Queues an action on AppHelper that shows an error dialog with a feedback option on the current
 * top activity.
 */
package app.beauty.menu;

import android.app.Activity;

import app.dialog.CdnErrorDialog;
import app.feedback.FeedbackManager;
import app.core.AppHelper;

public class DialogHelper {

    public static void showDialog() {
        AppHelper.getInstance().setPendingAction(() -> {
            Activity activity = ActivityStack.getTopActivity();
            // With no usable activity the action returns before clearing itself, so it stays
            // pending.
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            // Cleared once an activity is available, before the UI-thread post.
            AppHelper.getInstance().setPendingAction(null);
            activity.runOnUiThread(() -> {
                // Checked again because the activity can finish between posting and running.
                if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                new CdnErrorDialog(activity).setListener(new CdnErrorDialog.OnCdnErrorListener() {
                    @Override
                    public void onOk() {

                    }

                    @Override
                    public void onFeedback() {
                        if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
                            return;
                        }
                        FeedbackManager.getInstance().openFeedback(activity);
                    }
                }).show();
            });
        });
    }
}
