/*
 * Imitates a dialog by inflating a full-screen view and adding it to the activity's decor view
 * instead of opening a new window. show inflates the layout from getLayoutId once, attaches it,
 * sets shown, and swaps the activity window's callback for one that forwards events to the
 * activity but routes back to onBackKey. dismiss removes the view, puts the activity back as
 * callback if the swapped one is still in place, and notifies the dismiss listener. Subclasses
 * supply the layout and may override onViewCreated, onShown, onHidden and onFocusChanged. activity
 * must be non-null before show.
 */
package app.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;

public abstract class OverlayDialog {

    /**
     * Source of the inflater, the decor view and the window. getWindow returns null while this is
     * null.
     */
    public Activity activity;
    public View view;
    /**
     * Guards show and dismiss against repeats. It is set true on attach and false on removal.
     */
    public boolean shown = false;
    public boolean cancelable = true;
    /**
     * Applied as the root view's clickable flag, so a clickable overlay consumes taps that would
     * otherwise reach views beneath it.
     */
    public boolean touchBlocked = true;
    public OnCancelListener cancelListener;
    public OnDismissListener dismissListener;
    public Window.Callback windowCallback;

    /**
     * When false, the window callback is left untouched and back keys reach the activity as usual.
     */
    public final boolean hookWindow;

    public OverlayDialog(Activity activity) {
        this(activity, true);
    }

    public OverlayDialog(Activity activity, boolean hookWindow) {
        this.activity = activity;
        this.hookWindow = hookWindow;
    }

    /**
     * Runs after attach on each show and creates a fresh callback object, so restoreWindowCallback
     * can recognize its own instance by identity.
     */
    public final void installWindowCallback() {
        if (!hookWindow) {
            return;
        }
        // forwards window events to the activity while the overlay is shown, handling back itself
        windowCallback = new Window.Callback() {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                // Only ACTION_UP of back is consumed. Its ACTION_DOWN returns false without reaching
                // the activity; every other key is forwarded to the activity.
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    onBackKey();
                    return true;
                }
                return event.getKeyCode() != KeyEvent.KEYCODE_BACK && activity != null && activity.dispatchKeyEvent(event);
            }

            @Override
            public boolean dispatchKeyShortcutEvent(KeyEvent event) {
                return activity != null && activity.dispatchKeyShortcutEvent(event);
            }

            @Override
            public boolean dispatchTouchEvent(MotionEvent event) {
                return activity != null && activity.dispatchTouchEvent(event);
            }

            @Override
            public boolean dispatchTrackballEvent(MotionEvent event) {
                return activity != null && activity.dispatchTrackballEvent(event);
            }

            @Override
            public boolean dispatchGenericMotionEvent(MotionEvent event) {
                return activity != null && activity.dispatchGenericMotionEvent(event);
            }

            @Override
            public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
                return activity != null && activity.dispatchPopulateAccessibilityEvent(event);
            }

            @Override
            public View onCreatePanelView(int featureId) {
                return activity != null ? activity.onCreatePanelView(featureId) : null;
            }

            @Override
            public boolean onCreatePanelMenu(int featureId, Menu menu) {
                return activity != null && activity.onCreatePanelMenu(featureId, menu);
            }

            @Override
            public boolean onPreparePanel(int featureId, View view, Menu menu) {
                return activity != null && activity.onPreparePanel(featureId, view, menu);
            }

            @Override
            public boolean onMenuOpened(int featureId, Menu menu) {
                return activity != null && activity.onMenuOpened(featureId, menu);
            }

            @Override
            public boolean onMenuItemSelected(int featureId, MenuItem item) {
                return activity != null && activity.onMenuItemSelected(featureId, item);
            }

            @Override
            public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
                if (activity != null) activity.onWindowAttributesChanged(attrs);
            }

            @Override
            public void onContentChanged() {
                if (activity != null) activity.onContentChanged();
            }

            @Override
            public void onWindowFocusChanged(boolean hasFocus) {
                // The overlay's focus hook runs before the activity hears of the change.
                onFocusChanged(hasFocus);
                if (activity != null) activity.onWindowFocusChanged(hasFocus);
            }

            @Override
            public void onAttachedToWindow() {
                if (activity != null) activity.onAttachedToWindow();
            }

            @Override
            public void onDetachedFromWindow() {
                if (activity != null) activity.onDetachedFromWindow();
            }

            @Override
            public void onPanelClosed(int featureId, Menu menu) {
                if (activity != null) activity.onPanelClosed(featureId, menu);
            }

            @Override
            public boolean onSearchRequested(SearchEvent event) {
                // Below Android M this returns false without asking the activity.
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity != null && activity.onSearchRequested(event);
            }

            @Override
            public boolean onSearchRequested() {
                return activity != null && activity.onSearchRequested();
            }

            @Override
            public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
                return activity != null ? activity.onWindowStartingActionMode(callback) : null;
            }

            @Override
            public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity != null ? activity.onWindowStartingActionMode(callback, type) : null;
            }

            @Override
            public void onActionModeStarted(ActionMode mode) {
                if (activity != null) activity.onActionModeStarted(mode);
            }

            @Override
            public void onActionModeFinished(ActionMode mode) {
                if (activity != null) activity.onActionModeFinished(mode);
            }
        };
        getWindow().setCallback(windowCallback);
    }

    public final void restoreWindowCallback() {
        if (!hookWindow) {
            return;
        }
        // Restores only when the current callback is the one this overlay installed, so a callback
        // set by something else in the meantime is not overwritten.
        if (windowCallback == getWindow().getCallback()) {
            // Activity implements Window.Callback, so it can be set back as the window's handler
            // directly.
            getWindow().setCallback(activity);
        }
    }

    public OverlayDialog setCancelable(boolean flag) {
        cancelable = flag;
        return this;
    }

    public void setOnCancelListener(OnCancelListener listener) {
        cancelListener = listener;
    }

    public void setOnDismissListener(OnDismissListener listener) {
        dismissListener = listener;
    }

    /**
     * Ignored before inflation, because the field changes only when the view exists. inflateView
     * reapplies whatever touchBlocked holds, so the default true is used unless this is called
     * after the first show.
     */
    public void setTouchBlocked(boolean blocked) {
        if (view != null) {
            touchBlocked = blocked;
            view.setClickable(blocked);
        }
    }

    /** The name most screens call show() by. */
    public void showDialog() {
        show();
    }

    public void dismissDialog() {
        dismiss();
    }

    public void show() {
        // A second show while shown does nothing. After a dismiss the same inflated view is
        // reused, so onViewCreated runs only on the first show.
        if (shown) return;
        inflateView();
        attachToDecor();
        installWindowCallback();
    }

    public final void attachToDecor() {
        // Detaches the view from any earlier parent first, since ViewGroup.addView throws if the
        // child already has one.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        ((ViewGroup) activity.getWindow().getDecorView()).addView(view);
        shown = true;
        onShown();
    }

    /**
     * A dismiss followed by the cancel listener. The listener runs even if the overlay was not
     * showing, because dismiss just returns early in that case.
     */
    public void cancel() {
        dismiss();
        if (cancelListener != null) {
            cancelListener.onCancel(this);
        }
    }

    public final void inflateView() {
        if (view != null) return;

        int layoutId = getLayoutId();
        view = LayoutInflater.from(activity).inflate(layoutId, null, false);
        if (view == null) {
            throw new IllegalArgumentException("not found layout, layout id = " + layoutId);
        }
        // Match-parent in both directions so the overlay covers the whole decor view.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(params);

        setTouchBlocked(touchBlocked);

        onViewCreated();
    }

    public final void removeFromDecor() {
        ((ViewGroup) activity.getWindow().getDecorView()).removeView(view);
        shown = false;
        onHidden();
    }

    public void dismiss() {
        // The view is removed and onHidden runs before the callback is restored and the listener
        // is told.
        if (!shown) return;
        removeFromDecor();
        restoreWindowCallback();
        if (dismissListener != null) {
            dismissListener.onDismiss(this);
        }
    }

    public abstract int getLayoutId();

    public void onViewCreated() {
    }

    public final <T extends View> T findViewById(int id) {
        return view.findViewById(id);
    }

    public void onShown() {
    }

    public void onHidden() {
    }

    /**
     * Cancels only when cancelable. Otherwise the installed callback still swallows the back key,
     * and nothing happens.
     */
    public void onBackKey() {
        if (cancelable) {
            cancel();
        }
    }

    public void onFocusChanged(boolean hasFocus) {
    }

    /**
     * Null until the view is inflated by the first show.
     */
    public Context getContext() {
        return view != null ? view.getContext() : null;
    }

    public View getView() {
        return view;
    }

    public Activity getActivity() {
        return activity;
    }

    public Window getWindow() {
        return activity != null ? activity.getWindow() : null;
    }

    public boolean isShowing() {
        return shown;
    }

    public interface OnDismissListener {
        void onDismiss(OverlayDialog dialog);
    }

    public interface OnCancelListener {
        void onCancel(OverlayDialog dialog);
    }

}
