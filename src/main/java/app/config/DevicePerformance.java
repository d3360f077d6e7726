/*
 * Sorts the device into performance tier 1, 2 or 3 and reports its memory in gigabytes and its
 * OpenGL ES major version, caching each in a static field. Integer.MIN_VALUE marks an unloaded
 * int, and 0 marks unloaded memory. The getters call loadDeviceInfo lazily; it runs once, is
 * synchronized, and copies the tier, CPU level and memory from AppConfig. registerCallback hands
 * AppConfig the computeTier function, which maps a DeviceSpec's CPU level and RAM to a tier and
 * first reports the bucket once per install through logDeviceStats.
 */
package app.config;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import com.weltetec.xt.App;

import app.billing.EventReporter;
import app.gl.GlUtil;
import app.prefs.TemporaryStore;
import app.startup.device.AppConfig;
import app.startup.device.DeviceSpec;
import app.util.DeviceInfo;
import app.util.GeometryUtil;

import java.util.ArrayList;
import java.util.List;

public class DevicePerformance {
    public static int cpuLevel = Integer.MIN_VALUE;
    public static int deviceTier = Integer.MIN_VALUE;
    public static float memoryGb;
    public static int glMajorVersion = Integer.MIN_VALUE;

    public static int getDeviceTier() {
        if (deviceTier == Integer.MIN_VALUE) {
            loadDeviceInfo();
        }
        return deviceTier;
    }

    /**
     * Not synchronized; if two threads race here, both compute the same value from App.appContext.
     */
    public static int getGlMajorVersion() {
        if(glMajorVersion == Integer.MIN_VALUE) {
            glMajorVersion = extractMajorVersion(getGlEsVersion(App.appContext));
        }
        return glMajorVersion;
    }

    /**
     * Once deviceTier is set, loadDeviceInfo returns at once, so a memory value of zero from
     * AppConfig is returned as it is on every call.
     */
    public static float getMemoryGb() {
        if (GeometryUtil.isEqual(memoryGb, 0)) {
            loadDeviceInfo();
        }
        return memoryGb;
    }

    /**
     * reqGlEsVersion packs the major version into the upper 16 bits. When it is 0, the fallback
     * 0x00010000 yields major version 1 through extractMajorVersion.
     */
    public static int getGlEsVersion(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        int version = am.getDeviceConfigurationInfo().reqGlEsVersion;
        return version != 0 ? version : 0x00010000;
    }

    public static void initDevice() {
        registerCallback();
        DeviceInfo.getTotalRamGb();
        loadDeviceInfo();
    }

    public static void registerCallback() {
        AppConfig.init(App.appContext, info -> computeTier(info));
    }

    /**
     * CPU level 1 gives tier 1 below 4 GB and 3 otherwise. Level 2 gives 1 below 4 GB and 2
     * otherwise. Levels 0, 3 and 4 give 1 below 4 GB and 2 otherwise. Any other level gives 1
     * below 4 GB, 2 below 8 GB and 3 from 8 GB up; for example, level -1 with 6 GB is tier 2.
     */
    public static int computeTier(DeviceSpec deviceInfo) {
        logDeviceStats(deviceInfo);
        if (deviceInfo.cpuLevel == 1) {
            if (deviceInfo.memoryGb < 4f) {
                return 1;
            }
            return 3;
        } else if (deviceInfo.cpuLevel == 2) {
            if (deviceInfo.memoryGb < 4f) {
                return 1;
            }
            return 2;
        } else if (deviceInfo.cpuLevel != 0
                && deviceInfo.cpuLevel != 3
                && deviceInfo.cpuLevel != 4) {
            if (deviceInfo.memoryGb < 4f) {
                return 1;
            }
            if (deviceInfo.memoryGb < 8f) {
                return 2;
            }
            return 3;
        } else if (deviceInfo.memoryGb < 4f) {
            return 1;
        } else {
            return 2;
        }
    }

    /**
     * Returns true when no GL info is available, or when the reported shader precision equals 1.
     */
    public static boolean isLowEndOverride() {
        GlUtil.GlInfo glInfo = GlUtil.getGlInfo(false);
        if (glInfo != null) {
            return glInfo.shaderPrecision == 1;
        }
        return true;
    }

    public static boolean isTier(int tier) {
        if (deviceTier == Integer.MIN_VALUE) {
            loadDeviceInfo();
        }
        return deviceTier == tier;
    }

    public static boolean isTierOne() {
        return isTier(1);
    }

    public static boolean isTierTwo() {
        return isTier(2);
    }

    public static boolean isTierThree() {
        return isTier(3);
    }

    public static boolean isGlVersionAtLeast3() {
        // Strictly greater than 2, so this is true only for major version 3 or higher.
        return getGlMajorVersion() > 2;
    }

    /**
     * The flag is written before anything is reported, so only the first call on this store
     * reports. RAM is bucketed as under 4, under 6, under 8, or at least 8 GB for CPU levels -1 to
     * 4; any other level sets the flag but reports nothing.
     */
    public static void logDeviceStats(DeviceSpec deviceInfo) {
        boolean logged = TemporaryStore.readBoolean("deviceInfoLog501", false);
        if (!logged) {
            TemporaryStore.writeBoolean("deviceInfoLog501", true);
            if (deviceInfo.cpuLevel == 1) {
                if (deviceInfo.memoryGb < 4f) {
                    EventReporter.logDeviceLevel1RamUnder4();
                } else if (deviceInfo.memoryGb < 6f) {
                    EventReporter.logDeviceLevel1RamUnder6();
                } else if (deviceInfo.memoryGb < 8f) {
                    EventReporter.logDeviceLevel1RamUnder8();
                } else {
                    EventReporter.logDeviceLevel1RamAtLeast8();
                }
            } else if (deviceInfo.cpuLevel == 2) {
                if (deviceInfo.memoryGb < 4f) {
                    EventReporter.logDeviceLevel2RamUnder4();
                } else if (deviceInfo.memoryGb < 6f) {
                    EventReporter.logDeviceLevel2RamUnder6();
                } else if (deviceInfo.memoryGb < 8f) {
                    EventReporter.logDeviceLevel2RamUnder8();
                } else {
                    EventReporter.logDeviceLevel2RamAtLeast8();
                }
            } else if (deviceInfo.cpuLevel == 3) {
                if (deviceInfo.memoryGb < 4f) {
                    EventReporter.logDeviceLevel3RamUnder4();
                } else if (deviceInfo.memoryGb < 6f) {
                    EventReporter.logDeviceLevel3RamUnder6();
                } else if (deviceInfo.memoryGb < 8f) {
                    EventReporter.logDeviceLevel3RamUnder8();
                } else {
                    EventReporter.logDeviceLevel3RamAtLeast8();
                }
            } else if (deviceInfo.cpuLevel == 4) {
                if (deviceInfo.memoryGb < 4f) {
                    EventReporter.logDeviceLevel4RamUnder4();
                } else if (deviceInfo.memoryGb < 6f) {
                    EventReporter.logDeviceLevel4RamUnder6();
                } else if (deviceInfo.memoryGb < 8f) {
                    EventReporter.logDeviceLevel4RamUnder8();
                } else {
                    EventReporter.logDeviceLevel4RamAtLeast8();
                }
            } else if (deviceInfo.cpuLevel == 0) {
                if (deviceInfo.memoryGb < 4f) {
                    EventReporter.logDeviceLevel0RamUnder4();
                } else if (deviceInfo.memoryGb < 6f) {
                    EventReporter.logDeviceLevel0RamUnder6();
                } else if (deviceInfo.memoryGb < 8f) {
                    EventReporter.logDeviceLevel0RamUnder8();
                } else {
                    EventReporter.logDeviceLevel0RamAtLeast8();
                }
            } else if (deviceInfo.cpuLevel == -1) {
                if (deviceInfo.memoryGb < 4f) {
                    EventReporter.logDeviceLevelMinus1RamUnder4();
                } else if (deviceInfo.memoryGb < 6f) {
                    EventReporter.logDeviceLevelMinus1RamUnder6();
                } else if (deviceInfo.memoryGb < 8f) {
                    EventReporter.logDeviceLevelMinus1RamUnder8();
                } else {
                    EventReporter.logDeviceLevelMinus1RamAtLeast8();
                }
            }
        }
    }

    /**
     * Synchronized with an early return, so concurrent first callers load only once. Both
     * deviceTier and cpuLevel take the value of AppConfig.getDeviceLevel.
     */
    public static synchronized void loadDeviceInfo() {
        if (deviceTier != Integer.MIN_VALUE) {
            return;
        }
        registerCallback();
        deviceTier = AppConfig.getDeviceLevel();

        cpuLevel = AppConfig.getDeviceLevel();

        memoryGb = AppConfig.getMemoryGb();
    }

    public static boolean isSamsungA7070() {
        String model = DeviceInfo.getModel();
        // A null model is compared as an empty string, so it yields false.
        return (model == null ? "" : model).equals("SM-A7070");
    }

    public static boolean isModelPbam00() {
        final List<String> lowEndModels = new ArrayList<>(1);
        lowEndModels.add("PBAM00");
        final String model = Build.MODEL;
        // An exact, case-sensitive match against Build.MODEL.
        return model != null && lowEndModels.contains(model);
    }

    public static int extractMajorVersion(final int packedVersion) {
        // Masks off the lower 16 bits and shifts right by 16; for example, 0x00030002 gives 3.
        return (packedVersion & 0xffff_0000) >> 16;
    }
}
