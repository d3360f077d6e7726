/*
 * Supplies screen and system-bar metrics and unit conversions through the application context held
 * in appContext. Screen width and height, the navigation bar height and the fallback status bar
 * height are cached in public static fields after the first successful read. A height set through
 * setStatusBarHeight overrides the resource lookup in getStatusBarHeight. Conversions round to the
 * nearest pixel or dp.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.weltetec.xt.App;

import java.lang.reflect.Field;

/*
        屏幕尺寸相关
 */
@SuppressWarnings("unused")
public class ScreenUtils {
    /**
     * Copied once at class initialization, so App.appContext must already be set before any member
     * of this class is first used.
     */
    public static final Context appContext = App.appContext;

    /**
     * Zero means not yet measured; once set, the value is reused on every later call until a
     * caller resets it to 0.
     */
    public static int screenWidthCache = 0;
    public static int screenHeightCache = 0;
    public static int statusBarHeightCache = 0;
    /**
     * Minus one means unknown, because zero is a valid cached answer meaning there is no
     * navigation bar.
     */
    public static int navigationBarHeightCache = -1;
    /**
     * A negative value means no override is in effect.
     */
    public static int statusBarHeightOverride = -1;


    public static int dpToPx(float dp) {
        float scale = appContext.getResources().getDisplayMetrics().density;
        // Example: 10 dp at density 2.75 gives 27.5 + 0.5 = 28 px.
        return (int) (dp * scale + 0.5f);
    }

    public static DisplayMetrics getDisplayMetrics() {
        WindowManager wm = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        // Without a window manager, the returned metrics keep their zero defaults.
        if (wm != null) {
            wm.getDefaultDisplay().getMetrics(dm);
        }
        return dm;
    }

    /**
     * 获取导航栏高度，单位px
     *
     * @return 0 表示没有导航栏
     */
    public static int getNavigationBarHeight(Activity activity) {
        if (navigationBarHeightCache < 0) {
            if (!DeviceInfo.hasNavigationBar(activity)) {
                navigationBarHeightCache = 0;
            } else {
                int navigationBarHeightResId = appContext.getResources()
                        .getIdentifier("navigation_bar_height", "dimen", "android");
                // If the platform dimension is missing, the cache stays -1, so -1 is returned and
                // the lookup repeats on the next call.
                if (navigationBarHeightResId > 0) {
                    //获取NavigationBar的高度
                    navigationBarHeightCache = appContext.getResources()
                            .getDimensionPixelSize(navigationBarHeightResId);
                }
            }
        }
        return navigationBarHeightCache;
    }

    public static int[] getLocationOnScreen(View view) {
        int[] pos = new int[2];
        view.getLocationOnScreen(pos);
        return pos;
    }

    public static float getScreenRatio() {
        DisplayMetrics dm = getDisplayMetrics();
        int dpi = dm.densityDpi;
        // Pixel width divided by dots per inch gives the width in inches: 1080 px at 480 dpi is
        // 2.25.
        return (float) getScreenWidth() / dpi;
    }

    public static int getStatusBarHeight() {
        // Any non-negative override, including zero, takes precedence over the resource value.
        if (statusBarHeightOverride >= 0) {
            return statusBarHeightOverride;
        }
        Context context = App.appContext;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return context.getResources().getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    /** The same height, for callers that pass their screen. */
    public static int getStatusBarHeight(Context context) {
        return getStatusBarHeight();
    }

    public static int pxToDp(float pxValue) {
        final float scale = appContext.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    public static int getScreenHeight() {
        if (screenHeightCache == 0) {
            DisplayMetrics dm = getDisplayMetrics();
            screenHeightCache = dm.heightPixels;
        }
        return screenHeightCache;
    }

    public static int getRealScreenHeight() {
        Display display = ((WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        // From API 17 on, the real metrics include areas used by system decorations; older
        // versions get the metrics visible to the app.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealMetrics(dm);
        } else {
            display.getMetrics(dm);
        }
        return dm.heightPixels;
    }

    public static int getScreenWidth() {
        if (screenWidthCache == 0) {
            DisplayMetrics dm = getDisplayMetrics();
            screenWidthCache = dm.widthPixels;
        }
        return screenWidthCache;
    }

    public static void setStatusBarHeight(int statusBarHeightOverride) {
        ScreenUtils.statusBarHeightOverride = statusBarHeightOverride;
    }

    public static int spToPx(float spValue) {
        final float scale = appContext.getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * scale + 0.5f);
    }

    public static int getStatusBarHeightFallback() {
        // Zero also means not yet measured, so on a device where every lookup fails, the lookups
        // repeat on each call.
        if (statusBarHeightCache == 0) {
            Context context = appContext;
            int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                statusBarHeightCache = context.getResources().getDimensionPixelSize(resourceId);
            } else {
                try {
                    // When the public resource name is not found, the id is read by reflection
                    // from the platform's internal dimension class; any failure leaves the cache
                    // at 0.
                    Class<?> dimenClass = Class.forName("com.android.internal.R$dimen");
                    Object dimenInstance = dimenClass.newInstance();
                    Field field = dimenClass.getField("status_bar_height");
                    int dimenId = Integer.parseInt(field.get(dimenInstance).toString());
                    if (dimenId > 0) {
                        statusBarHeightCache = context.getResources().getDimensionPixelSize(dimenId);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return statusBarHeightCache;
    }

    /** Keeps the screen on while the activity's window shows (export, long edits), or lets it sleep. */
    public static void keepScreenOn(Activity activity, boolean on) {
        if (on) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}
