/*
 * Shows short messages through one reused toast, created lazily on the main thread, so a new
 * message replaces the text of that toast instead of adding another.
 */
package uninstall.util;

import android.widget.Toast;

import me.drakeet.support.toast.ToastCompat;

import app.util.AppContextHolder;

public class ToastUtil {
    public static Toast toast;

    public static Toast getToast() {
        return toast;
    }

    public static Toast setToast(Toast toast) {
        ToastUtil.toast = toast;
        return toast;
    }

    public static Toast createToast() {
        return ToastCompat.makeText(AppContextHolder.context, "", Toast.LENGTH_SHORT);
    }

    public static void show2(CharSequence msg) {
        showOnMainThread(msg, Toast.LENGTH_SHORT);
    }

    public static void showOnMainThread(final CharSequence msg, final int duration) {
        ThreadUtil.runOnMain(new Runnable() {
            @Override
            public void run() {
                // Any Throwable from creating or showing the toast is printed and swallowed, so a
                // failed toast never reaches the caller.
                try {
                    if (getToast() == null) {
                        setToast(createToast());
                    }

                    // Duration and text are set on every call because the cached toast keeps
                    // whatever the previous call set.
                    getToast().setDuration(duration);
                    getToast().setText(msg);
                    getToast().show();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        });
    }
}
