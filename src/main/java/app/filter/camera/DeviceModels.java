/*
 * Identifies specific devices by comparing Build.MODEL and Build.MANUFACTURER, case-insensitively,
 * against one fixed pair each. Both must match, so the same model string from another manufacturer
 * gives false.
 */
package app.filter.camera;

import android.os.Build;

public class DeviceModels {

    public static boolean isHtcD816v() {
        return "HTC D816v".equalsIgnoreCase(Build.MODEL) && "HTC".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isHonorElz() {
        return "ELZ-AN00".equalsIgnoreCase(Build.MODEL) && "HONOR".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isHonorKoz() {
        return "KOZ-AL40".equalsIgnoreCase(Build.MODEL) && "HONOR".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isOppoPdsm00() {
        return "OPPO".equalsIgnoreCase(Build.MANUFACTURER) && "PDSM00".equalsIgnoreCase(Build.MODEL);
    }

    public static boolean isSamsungJ710() {
        return "SM-J710MN".equalsIgnoreCase(Build.MODEL) && "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * getDeviceLensOverride in CameraXController checks this model with its own case-sensitive,
     * model-only test instead of calling this method.
     */
    public static boolean isSamsungJ730() {
        return "SM-J730GM".equalsIgnoreCase(Build.MODEL) && "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isSamsungT580() {
        return "SM-T580".equalsIgnoreCase(Build.MODEL) && "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }


}
