package lib.toast.core;

import android.app.Application;

import ui.popup.PopupStrategy;
import ui.popup.Popups;

/**
 * Sets up the app's popup messages (ui.popup) once at start: a default strategy bound to the
 * application shows them until a caller sets another.
 */
public class ToastHelper {

    public static void init(Application application) {
        PopupStrategy strategy = new PopupStrategy();
        strategy.init(application);
        Popups.setDelegate(strategy);
    }
}
