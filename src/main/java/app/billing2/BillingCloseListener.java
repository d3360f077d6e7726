/*
 * A single shared dialog listener. When the dialog is dismissed, it re-registers itself through
 * DraneTraDialogUtils.attachListener, and an upgrade action only calls
 * XTBillingActivity.logBillingShow.
 */
package app.billing2;

import com.weltetec.xt.activity.billing.XTBillingActivity;

import d.j.b.w.dranetra.DraneTraDialog;
import d.j.b.w.dranetra.DraneTraDialogUtils;

/**
 * Shared single instance. On dismiss it hands itself back to DraneTraDialogUtils.attachListener.
 */
public final class BillingCloseListener implements DraneTraDialog.DraneTraListener {

    public static final BillingCloseListener INSTANCE = new BillingCloseListener();

    @Override
    public void onDismiss() {
        DraneTraDialogUtils.attachListener(this);
    }

    @Override
    public final void onUpgrade() {
        XTBillingActivity.logBillingShow();
    }
}
