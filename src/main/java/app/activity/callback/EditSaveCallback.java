/*
 * Handles the two choices of a VipUnlockDialog for an EditSaveActivity: unlocking asks that
 * activity for a rating, and choosing later passes this callback to DialogHelper.attach.
 */
package app.activity.callback;

import com.weltetec.xt.activity.EditSaveActivity;

import app.dialog.DialogHelper;
import app.dialog.VipUnlockDialog;

public final class EditSaveCallback implements VipUnlockDialog.VipActionListener {
    public final EditSaveActivity activity;

    public EditSaveCallback(EditSaveActivity activity){
        this.activity = activity;
    }

    @Override
    public void onLater() {
        DialogHelper.attach(this);
    }

    @Override
    public final void onUnlock() {
        this.activity.requestRating();
    }
}
