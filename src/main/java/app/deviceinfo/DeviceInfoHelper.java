/*
 * Static helpers that read device details: the market name and board platform from system
 * properties with fallbacks, and the OpenGL ES version, which ActivityManager reports as a packed
 * int.
 */
package app.deviceinfo;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.os.Build;

import app.util2.SystemPropertyUtil;

public class DeviceInfoHelper {
    public static String getMarketName() {
        return SystemPropertyUtil.getSystemProperty("ro.product.marketname", Build.MODEL);
    }

    public static String getGlVersion(Context context) {
        int version = getGlEsVersion(context);
        int major = getGlMajorVersion(version);
        int minor = getGlMinorVersion(version);
        // For example, 0x30002 splits into major 3 and minor 2, giving "3.2".
        return major + "." + minor;
    }

    public static String getBoardPlatform() {
        return SystemPropertyUtil.getSystemProperty("ro.board.platform", "Null");
    }

    public static int getGlEsVersion(Context context) {
        final ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final ConfigurationInfo configurationInfo =
                activityManager.getDeviceConfigurationInfo();
        int bestGlEsVersion = configurationInfo.reqGlEsVersion;
        // A reported 0 is treated as 0x10000, which formats as "1.0".
        if (bestGlEsVersion == 0) {
            bestGlEsVersion = 0x10000;
        }
        return bestGlEsVersion;
    }

    public static int getGlMajorVersion(int glesVersion) {
        // The major version is held in the high 16 bits and the minor version in the low 16 bits.
        return (glesVersion & 0xffff0000) >> 16;
    }

    public static int getGlMinorVersion(int glesVersion) {
        return glesVersion & 0x0000ffff;
    }
}
