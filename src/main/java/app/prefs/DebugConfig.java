/*
 * Static debug switches: isDebugEnabled returns its field, and the mock and log checks always
 * return false.
 */
package app.prefs;

import app.util.DeviceInfo;
import app.util.MmkvStore;

public class DebugConfig {
    public static boolean debugEnabled = false;
    public static boolean mockEnabled = false;
    /**
     * Fixed at class load: true only above 3 GB of total RAM.
     */
    public static boolean isHighEndDevice = DeviceInfo.getTotalRamGb() > 3;

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    public static boolean isMockEnabled() {
        return false;
    }

    public static boolean isLogEnabled() {
        return false;
    }

    public static int getServerType() {
        return MmkvStore.getInstance("debug").getInt("server_type");
    }
}
