/*
 * Reports every permission as granted without checking; each callback gets true synchronously, and
 * the activity argument is unused.
 */
package app.beauty.menu;

import android.app.Activity;

import androidx.core.util.Consumer;

public class PermissionHelper {

    public static boolean isGranted() {
        return true;
    }

    public static void grantCallback(Consumer<Boolean> callback) {
        callback.accept(true);
    }

    public static void grantForActivity(Activity activity, Consumer<Boolean> callback) {
        callback.accept(true);
    }
}
