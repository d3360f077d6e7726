/*
 * Answers yes/no questions about the device by combining total RAM from DeviceInfo with the
 * performance tiers from DevicePerformance. Every method is a static check with no side effects,
 * and only needsCompatUpgrade also reads the mutable compatOverride flag.
 */
package app.beauty.menu;

import app.config.DevicePerformance;
import app.util.DeviceInfo;

public class FeatureGate {

    /**
     * When true, needsCompatUpgrade returns false whatever the tier.
     */
    public static boolean compatOverride;

    // 1: tier-one device below 3.7, 2: other tier-one device, 3: everything else.
    public static int getTier() {
        if (DevicePerformance.isTierOne()) {
            if (DeviceInfo.getTotalRamGb() < 3.7d) {
                return 1;
            }
            return 2;
        }
        return 3;
    }

    /**
     * True with 3 GB or more; below that, true only for devices outside tier one. For example, 2.5
     * GB on a tier-one device gives false.
     */
    public static boolean canUseAdvancedMode() {
        if (DeviceInfo.getTotalRamGb() >= 3) {
            return true;
        }
        return !DevicePerformance.isTierOne();
    }

    public static boolean isDisabled() {
        return false;
    }

    public static boolean isEffectsSafe() {
        if (DeviceInfo.getTotalRamGb() >= 4) {
            return true;
        }
        return !DevicePerformance.isTierOne();
    }

    /**
     * Same rule as isEffectsSafe: 4 GB or more, or any device outside tier one, gives true.
     */
    public static boolean isSimpleModeRequired() {
        if (DeviceInfo.getTotalRamGb() >= 4) {
            return true;
        }
        return !DevicePerformance.isTierOne();
    }

    public static boolean isFeatureAllowed() {
        // Returns whatever isDisabled returns, which is always false.
        return isDisabled();
    }

    public static boolean isVersionAboveTwo() {
        return DeviceInfo.getTotalRamGb() > 2;
    }

    public static boolean isPreviewSupported() {
        return DevicePerformance.isLowEndOverride();
    }

    public static boolean isVersionAboveThree() {
        return DeviceInfo.getTotalRamGb() > 3;
    }

    public static boolean isVersionOverThree() {
        return DeviceInfo.getTotalRamGb() > 3;
    }

    public static boolean isTabletCapable() {
        return DevicePerformance.isTierThree();
    }

    public static boolean isDeviceSupported() {
        return DevicePerformance.isTierThree();
    }

    public static boolean isDeviceCapable() {
        return DevicePerformance.isTierThree();
    }

    public static boolean isVersionAboveTwoStrict() {
        return DeviceInfo.getTotalRamGb() > 2;
    }

    public static boolean isAlwaysEnabled() {
        return true;
    }

    public static boolean isSpecialDevice() {
        return DevicePerformance.isTierOne();
    }

    public static boolean isTierAtLeastTwo() {
        // True for tier-one devices with at least 3.7 GB and for every device outside tier one; a
        // tier-one device with 3.5 GB gets tier 1 and so false.
        return getTier() >= 2;
    }

    public static boolean isVersionAtLeastFour() {
        return DeviceInfo.getTotalRamGb() >= 4;
    }

    public static boolean needsCompatUpgrade() {
        return (DevicePerformance.isTierThree() || DevicePerformance.isTierTwo()) && !compatOverride;
    }

    public static boolean isHighEndSupported() {
        // Needs both more than 3 GB of RAM and the low-end override to be set.
        return isVersionAboveThree() && DevicePerformance.isLowEndOverride();
    }
}
