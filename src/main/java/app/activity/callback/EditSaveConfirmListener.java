package app.activity.callback;

import com.weltetec.xt.activity.EditSaveActivity;

import d.j.b.w.dranetra.DraneTraDialog;
import d.j.b.w.dranetra.DraneTraDialogUtils;

public final class EditSaveConfirmListener implements DraneTraDialog.DraneTraListener {
    public static final EditSaveConfirmListener INSTANCE = new EditSaveConfirmListener();

    @Override
    public final void onUpgrade() {
        // Upgrade only reports the pro pass state; no instance state is involved.
        EditSaveActivity.reportDraneTraState();
    }

    @Override
    public void onDismiss() {
        DraneTraDialogUtils.attachListener(this);
    }
}
