/*
 * Shared listener that forwards upgrade to SaveActivity.onDraneTraUpgrade and, on dismiss, passes
 * this same instance to DraneTraDialogUtils.attachListener.
 */
package app.activity.callback;

import com.weltetec.xt.activity.SaveActivity;

import d.j.b.w.dranetra.DraneTraDialog;
import d.j.b.w.dranetra.DraneTraDialogUtils;

public final class SaveActivityConfirmListener implements DraneTraDialog.DraneTraListener {
    public static final SaveActivityConfirmListener INSTANCE = new SaveActivityConfirmListener();

    @Override
    public final void onUpgrade() {
        SaveActivity.onDraneTraUpgrade();
    }

    @Override
    public void onDismiss() {
        DraneTraDialogUtils.attachListener(this);
    }
}
