/*
 * Shows short text popups through the Popups facade on the UI thread. Each show method posts to
 * the UI thread, lazily creates one shared PopupStrategy bound to the Application, installs it as
 * the delegate and shows the text. showWithProgress also pins the popup to the top at a fraction
 * of the screen height.
 */
package app.toast;

import android.annotation.SuppressLint;
import android.app.Application;
import android.view.Gravity;

import app.util.AppContextHolder;
import app.util.ScreenUtils;
import app.util.ThreadUtils;
import ui.popup.PopupDelegate;
import ui.popup.PopupStrategy;
import ui.popup.Popups;

public class ToastUtils {

    public static boolean isEnabled() {
        return enabled;
    }

    public static void dismiss() {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Popups.cancel();
            }
        });
    }

    /**
     * When enabled is true, this strategy's duration is 0; otherwise it keeps the duration
     * PopupStrategy computes.
     */
    @SuppressLint("HandlerLeak")
    public static final PopupDelegate handler = new PopupStrategy() {
        @Override
        public int computeDuration(CharSequence charSequence) {
            if (isEnabled()) {
                return 0;
            }
            return super.computeDuration(charSequence);
        }
    };

    public static void show(final String text) {
        // 0.6 places the popup 60% of the screen height down from the top.
        showWithProgress(text, 0.6f);
    }

    public static void showAt(String text, float p) {
        showWithProgress(text, p);
    }

    public static void showMessage(String text) {
        showText(text);
    }

    public static void showLong(String text) {
        showText(text);
    }

    public static void showEmpty(final String text) {

    }

    public static void showText(String text) {
        ThreadUtils.runOnUiThread(() -> {
            // AppContextHolder.context must hold the Application instance, or this cast throws
            // ClassCastException.
            if (toast == null) {
                toast = new PopupStrategy();
                toast.init((Application) AppContextHolder.context);
            }
            Popups.setDelegate(toast);
            Popups.show(text);
        });
    }

    public static void showTextNow(String text) {
        ThreadUtils.runOnUiThread(() -> {
            if (toast == null) {
                toast = new PopupStrategy();
                toast.init((Application) AppContextHolder.context);
            }
            Popups.setDelegate(toast);
            Popups.show(text);
        });
    }

    public static boolean enabled;

    public static void showWithProgress(final String text, float p) {
        ThreadUtils.runOnUiThread(() -> {
            if (toast == null) {
                toast = new PopupStrategy();
                toast.init((Application) AppContextHolder.context);
            }
            Popups.setDelegate(toast);
            // The Y offset is screen height times p, for example 2000 px × 0.6 gives 1200 px from
            // the top.
            Popups.setGravity(Gravity.TOP, 0, (int) (ScreenUtils.getScreenHeight() * p));
            Popups.show(text);
        });
    }

    public static PopupDelegate toast;


}
