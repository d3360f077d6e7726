package ui.popup;

import ui.popup.text.TextPopupLayout;
import ui.popup.text.WrappedPopupLayout;

/**
 * Entry point of the popup messages: the delegate set last shows them in the current layout,
 * which setGravity places.
 */
public final class Popups {
    public static PopupDelegate delegate;
    public static PopupLayout<?> baseLayout = new TextPopupLayout();
    public static PopupLayout<?> layout = baseLayout;

    public static void setDelegate(PopupDelegate d) {
        delegate = d;
        delegate.setLayout(layout);
    }

    public static void setGravity(int gravity, int xOffset, int yOffset) {
        layout = new WrappedPopupLayout(baseLayout, gravity, xOffset, yOffset, 0, 0);
        if (delegate != null) {
            delegate.setLayout(layout);
        }
    }

    public static void show(CharSequence text) {
        if (delegate != null) {
            delegate.show(text);
        }
    }

    public static void cancel() {
        if (delegate != null) {
            delegate.dismiss();
        }
    }
}
