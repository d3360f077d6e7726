package app.toast;

import android.annotation.SuppressLint;
import android.view.Gravity;

import app.util.ScreenUtils;
import app.util.ThreadUtils;
import d.k.a.i_2;
import d.k.a.j_2;
import ui.popup.d_2;

public class ToastUtils {

    public static boolean isEnabled() {
        return enabled;
    }

    public static void dismiss() {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                j_2.a();
            }
        });
    }

    @SuppressLint("HandlerLeak")
    public static final d_2 handler = new i_2() {
        @Override
        public int f(CharSequence charSequence) {
            if (isEnabled()) {
                return 0;
            }
            return super.f(charSequence);
        }
    };

    public static void show(final String text) {
        showWithProgress(text, 0.6f);
    }

    public static void showEmpty(final String text) {

    }

    public static void showText(String text) {
        ThreadUtils.runOnUiThread(() -> {
            if (toast == null) {
                toast = new PopupDelegate();
            }
            j_2.h(toast);
            j_2.i(text);
        });
    }

    public static void showTextNow(String text) {
        ThreadUtils.runOnUiThread(() -> {
            if (toast == null) {
                toast = new PopupDelegate();
            }
            j_2.h(toast);
            j_2.i(text);
        });
    }

    public static boolean enabled;

    public static void showWithProgress(final String text, float p) {
        ThreadUtils.runOnUiThread(() -> {
            if (toast == null) {
                toast = new PopupDelegate();
            }
            j_2.h(toast);
            j_2.e(Gravity.TOP, 0, (int) (ScreenUtils.getScreenHeight() * p));
            j_2.i(text);
        });
    }

    public static PopupDelegate toast;


}
