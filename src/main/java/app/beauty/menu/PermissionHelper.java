package app.beauty.menu;

import android.app.Activity;

import c.j.m.a_2;

/**
 * Reports every permission as granted. Callbacks always receive true, synchronously.
 */
public class PermissionHelper {

    public static boolean isGranted() {
        return true;
    }

    public static void grantCallback(a_2<Boolean> callback) {
        callback.accept(true);
    }

    public static void grantForActivity(Activity activity, a_2<Boolean> callback) {
        callback.accept(true);
    }
}
