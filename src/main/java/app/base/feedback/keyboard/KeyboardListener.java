package app.base.feedback.keyboard;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Tells when the soft keyboard opens or closes, from how much of the root view the window still
 * shows: more than a quarter hidden counts as the keyboard.
 */
public class KeyboardListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public interface Callback {
        void onKeyboardShown(int keyboardHeight);

        void onKeyboardHidden();
    }

    public final View rootView;
    public final Callback callback;
    public boolean shown;

    public KeyboardListener(View rootView, Callback callback) {
        this.rootView = rootView;
        this.callback = callback;
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {
        Rect visible = new Rect();
        rootView.getWindowVisibleDisplayFrame(visible);
        int height = rootView.getRootView().getHeight();
        int hidden = height - visible.bottom;
        boolean nowShown = hidden > height / 4;
        if (nowShown != shown) {
            shown = nowShown;
            if (shown) {
                callback.onKeyboardShown(hidden);
            } else {
                callback.onKeyboardHidden();
            }
        }
    }
}
