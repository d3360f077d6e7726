package ui.popup;

import android.app.Application;

/**
 * Shows and dismisses popup messages, shaped by the layout given to setLayout.
 */
public interface PopupDelegate {

    void init(Application app);

    void setLayout(PopupLayout<?> layout);

    void show(final CharSequence message);

    void dismiss();

}
