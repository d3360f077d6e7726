/*
 * Wraps the platform dialog so that its cancel, dismiss and show listeners and its owning activity
 * are held only through soft references, which are dropped when the dialog leaves its window.
 * cancel checks its own cancelable flag, calls the cancel listener and then dismisses. dismiss
 * calls the dismiss listener before closing. Exceptions thrown while showing, and
 * IllegalArgumentException thrown while dismissing, are caught and printed instead of propagating.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

import com.weltetec.moledetect.R;

import java.lang.ref.SoftReference;

/**
 * Dialog that holds its listeners and owning activity only through soft references.
 */
public class SafeDialog extends Dialog {

    public SoftReference<Activity> activityRef;
    public SoftReference<OnCancelListener> cancelListenerRef;
    public SoftReference<OnDismissListener> dismissListenerRef;
    public SoftReference<OnShowListener> showListenerRef;
    /**
     * setCancelable keeps this in step so that cancel can refuse when it is false.
     */
    public boolean cancelable = true;

    public SafeDialog(Context context) {
        super(context, R.style.Dialog);
        if (context instanceof Activity) {
            activityRef = new SoftReference<>((Activity) context);
        }
    }

    public SafeDialog(Context context, int themeResId) {
        super(context, themeResId);
        if (context instanceof Activity) {
            activityRef = new SoftReference<>((Activity) context);
        }
    }

    public final void releaseListeners() {
        if (this.cancelListenerRef != null) {
            this.cancelListenerRef.clear();
            this.cancelListenerRef = null;
        }
        if (this.dismissListenerRef != null) {
            this.dismissListenerRef.clear();
            this.dismissListenerRef = null;
        }
        if (this.showListenerRef != null) {
            this.showListenerRef.clear();
            this.showListenerRef = null;
        }
        if (this.activityRef != null) {
            this.activityRef.clear();
            this.activityRef = null;
        }
    }

    @Override
    public void cancel() {
        if (!cancelable) {
            return;
        }
        if (this.cancelListenerRef != null && this.cancelListenerRef.get() != null) {
            this.cancelListenerRef.get().onCancel(this);
        }
        dismiss();
    }

    @Override
    public void dismiss() {
        // Listeners are released here only when a dismiss listener was set and is still reachable;
        // otherwise they stay until the window detaches.
        if (this.dismissListenerRef != null && this.dismissListenerRef.get() != null) {
            this.dismissListenerRef.get().onDismiss(this);
            releaseListeners();
        }
        try {
            super.dismiss();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // Detaching drops every soft reference, so a detached dialog no longer points at the
        // activity or any listener.
        releaseListeners();
        super.onDetachedFromWindow();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The show listener fires from onStart because setOnShowListener keeps the listener here
        // and never hands it to the platform.
        if (this.showListenerRef != null && this.showListenerRef.get() != null) {
            this.showListenerRef.get().onShow(this);
        }
    }

    @Override
    public void setCancelable(boolean flag) {
        super.setCancelable(flag);
        cancelable = flag;
    }

    @Override
    public void setOnCancelListener(OnCancelListener listener) {
        // The listener is not passed to the platform dialog, so it fires only from the overridden
        // cancel.
        this.cancelListenerRef = new SoftReference<>(listener);
    }

    @Override
    public void setOnDismissListener(OnDismissListener listener) {
        this.dismissListenerRef = new SoftReference<>(listener);
    }

    @Override
    public void setOnShowListener(OnShowListener listener) {
        this.showListenerRef = new SoftReference<>(listener);
    }

    @Override
    public void show() {
        try {
            super.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The name the older screens call show() by. */
    public void showDialog() {
        show();
    }
}
