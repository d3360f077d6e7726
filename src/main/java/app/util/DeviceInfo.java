/*
 * Static helpers that report device and runtime facts (Java heap and system RAM, free storage,
 * locale, hardware and model strings, system properties, activity and window state) and that end
 * the process. Total RAM and the hardware name are cached in public static fields after the first
 * lookup, so later calls return the stored value without reading the system again. Lookups that
 * read /proc files or call through reflection catch their own exceptions and fall back to a
 * default. Callers get a value instead of an exception. Several methods reach the system through
 * App.appContext, which must be set before they are called.
 */
package app.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;

import com.weltetec.xt.App;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.List;
import java.util.Locale;

public class DeviceInfo {

    /**
     * Zero until getTotalRamGb stores a result; any positive value short-circuits later calls.
     */
    public static int cachedRamGb;

    /**
     * Null until getHardware runs; after that it holds the trimmed name and is returned unchanged.
     */
    public static String cachedHardware;

    public static void exitProcess() {
        // Sends the kill signal to this process, then also asks the JVM to exit with status 0.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    /**
     * @return 当前app可用的java内存，MB
     */
    public static long getFreeJavaHeapMb() {
        // Usable heap is the max heap, minus what the runtime has reserved, plus what is free
        // inside that reservation. For example, max 512 MB, total 200 MB and free 50 MB give 362
        // MB; the cast drops any fraction.
        return (long) ((Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory() + Runtime
                .getRuntime().freeMemory()) / (1024f * 1024f));
    }

    /**
     * 返回全机剩余内存，GB
     */
    public static float getAvailableRamGb() {
        final ActivityManager activityManager = (ActivityManager) App.appContext.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        // availMem is in bytes; dividing by 1024 three times gives GiB, e.g. 3221225472 bytes
        // becomes 3.0.
        return memoryInfo.availMem / 1024f / 1024f / 1024f;
    }

    public static String getLocaleName() {
        Configuration configuration = App.appContext.getResources().getConfiguration();
        Locale locale = configuration.locale;
        String country = locale.getCountry();
        // Produces language_country, e.g. zh_CN; with no country set the result ends in an
        // underscore, like en_.
        return locale.getLanguage() + "_" + country;
    }

    /**
     * 硬件提供方供设备使用的更简短的标识，比如cpu供应商，gpu供应商
     * 比如MT6755,exynos8895
     */
    public static String getHardware() {
        if (cachedHardware != null) {
            return cachedHardware;
        }
        try {
            FileReader fr = new FileReader("/proc/cpuinfo");
            BufferedReader br = new BufferedReader(fr);
            String line;
            // Every line containing Hardware overwrites the value, so the last match wins. The
            // text after the first colon is kept, e.g. "Hardware : MT6755" gives " MT6755"; a line
            // with no colon throws and is caught below.
            while ((line = br.readLine()) != null) {
                if (line.contains("Hardware")) {
                    cachedHardware = line.split(":")[1];
                }
            }
            br.close();
        } catch (Exception e) {

        } finally {
            // Runs even when the file can't be read or parsing threw, so a missing value falls
            // back to Build.HARDWARE.
            cachedHardware = (cachedHardware != null) ? cachedHardware : Build.HARDWARE;
        }
        // 去掉"vendor"字样及首尾空白
        if (cachedHardware != null) {
            cachedHardware = cachedHardware.replace("vendor", "").trim();
        }
        return cachedHardware;
    }

    /**
     * 获取系统总内存，以GB计
     */
    public static int getTotalRamGb() {
        if (cachedRamGb > 0) {
            return cachedRamGb;
        }
        // This default of 2 is returned and cached if the /proc/meminfo path below fails.
        int ramGb = 2;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            ActivityManager localActivityManager = (ActivityManager) App.appContext.getSystemService(Context.ACTIVITY_SERVICE);
            localActivityManager.getMemoryInfo(memInfo);
            // totalMem is in bytes; it is divided by 1000 three times and rounded, e.g.
            // 3,900,000,000 bytes gives 3.9, which rounds to 4.
            ramGb = Math.round(memInfo.totalMem * 1f / 1000 / 1000 / 1000);
        } else {
            try {
                FileReader localFileReader = new FileReader("/proc/meminfo");
                BufferedReader localBufferedReader = new BufferedReader(localFileReader, 2048);
                String info = localBufferedReader.readLine();
                String[] arrayOfString = info.split("\\s+");
                int length = arrayOfString.length;
                for (int index = 0; index < length; index++) {
                    Log.i(info, arrayOfString[index] + "\t");
                }
                // 首行MemTotal以kB为单位
                int mem = Integer.valueOf(arrayOfString[1]);
                localBufferedReader.close();
                // The kB figure is divided by 1024 twice and truncated, e.g. 3,800,000 kB gives
                // 3.62, which becomes 3.
                ramGb = (int) (mem * 1.0f / 1024 / 1024);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The result is cached whichever branch produced it.
        cachedRamGb = ramGb;
        return ramGb;
    }

    public static String getSystemProperty(String key, String defaultValue) {
        try {
            // The class is reached through reflection. Its get(String) is static, so the first
            // argument to invoke is ignored.
            Class clazz = Class.forName("android.os.SystemProperties");
            java.lang.reflect.Method method = clazz.getDeclaredMethod("get", new Class<?>[]{String.class});
            String value = (String) method.invoke(clazz, new Object[]{key});
            // A null or empty result maps to defaultValue, so callers can't tell a missing
            // property from an empty one.
            if (TextUtils.isEmpty(value)) {
                return defaultValue;
            } else {
                return value;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            return defaultValue;
        }

    }

    /**
     * 获取可用存储 bit
     */
    public static long getAvailableStorage() {
        try {
            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            // Block size times available blocks gives bytes; the method returns that figure
            // multiplied by 8.
            long availableSpace = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
            return availableSpace * 8;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached only when StatFs failed; a caller comparing against a needed size then sees no
        // shortage.
        return Long.MAX_VALUE;
    }

    /**
     * @return 设备型号
     */
    public static String getModel() {
        return android.os.Build.MODEL;
    }

    /**
     * 华为平台版本
     */
    public static String getPlatformVersion() {
        // Returns an empty string when the property is absent.
        return getSystemProperty("hw_sc.build.platform.version", "");
    }

    public static boolean isActivityOnTop(Activity activity) {
        try {
            String ourActivityName = activity.getClass().getName();
            if (TextUtils.isEmpty(ourActivityName)) {
                return false;
            }

            // Only the frontmost task is fetched. The result is true when that task's top activity
            // class name equals this activity's.
            List<ActivityManager.RunningTaskInfo> taskInfoList =
                    ((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1);
            return taskInfoList != null && taskInfoList.size() > 0 && ourActivityName.equals(taskInfoList.get(0).topActivity.getClassName());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * 判断当前页面是否显示底部导航栏
     */
    public static boolean hasNavigationBar(Activity activity) {
        ViewGroup rootView = (ViewGroup) activity.getWindow().getDecorView();
        if (rootView != null) {
            for (int i = 0; i < rootView.getChildCount(); i++) {
                rootView.getChildAt(i).getContext().getPackageName();
                // Children with no id (-1) are skipped before the resource lookup. A child whose
                // id entry name is navigationBarBackground means the bar is drawn.
                if (rootView.getChildAt(i).getId() != -1 && "navigationBarBackground".equals(activity.getResources().getResourceEntryName(rootView.getChildAt(i).getId()))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 是否鸿蒙系统
     */
    public static boolean isOhos() {
        boolean isOhos = false;
        String className = "ohos.aafwk.ability.Ability";
        try {
            // The result is true only if the class can be loaded and its loader has no parent.
            // ClassNotFoundException is caught and leaves false.
            ClassLoader classLoader = Class.forName(className).getClassLoader();
            if (classLoader != null) {
                isOhos = classLoader.getParent() == null;
            }
        } catch (Exception e) {
        }
        return isOhos;
    }

    /**
     * Android 10 keeps apps out of shared folders (scoped storage), so saving to the album goes
     * through MediaStore there too.
     */
    public static boolean useMediaStore() {
        // True only on API 29 exactly; both lower and higher levels get false.
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.Q;
    }

    public static void killApp() {
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    public static boolean isUnsupportedDevice() {
        // Always returns false.
        return false;
    }
}
