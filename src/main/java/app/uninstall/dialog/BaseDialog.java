/*
 * Dialog base class that applies the shared dialog theme and guards show and dismiss against
 * repeated calls and dead activities.
 */
package app.uninstall.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import app.uninstall.StyleIds;

public class BaseDialog extends Dialog {

    public final Context ctx;

    public BaseDialog(@NonNull Context context) {
        super(context, StyleIds.dialogTheme);
        this.ctx = context;
    }

    /**
     * Showing twice, or showing over a destroyed or finishing activity, is skipped, and any
     * exception is logged instead of thrown, so callers need no checks of their own.
     */
    @Override
    public void show() {
        try {
            if (isShowing()) {
                return;
            }

            if (ctx instanceof Activity) {
                Activity a = (Activity) ctx;
                if (a.isDestroyed() || a.isFinishing()) {
                    return;
                }
            }

            super.show();
        } catch (Throwable th) {
            Log.e("UninstallBaseDialog", "show: " + th);
        }
    }

    /**
     * Skipped when the dialog is not showing or the activity is finishing or destroyed, so in that
     * case the dialog is left as it is.
     */
    @Override
    public void dismiss() {
        try {
            if (!isShowing()) {
                return;
            }

            if (ctx instanceof Activity) {
                Activity a = (Activity) ctx;
                if (a.isDestroyed() || a.isFinishing()) {
                    return;
                }
            }

            super.dismiss();
        } catch (Throwable th) {
            Log.e("UninstallBaseDialog", "show: " + th);
        }
    }
}
