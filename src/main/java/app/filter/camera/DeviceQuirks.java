/*
 * Groups device model checks into three quirk flags that CameraXController consults for aspect
 * ratio and flash handling; each flag is true only on the listed models.
 */
package app.filter.camera;

public class DeviceQuirks {

    public static boolean hasCameraIssue() {
        return DeviceModels.isOppoPdsm00()
                || DeviceModels.isSamsungT580()
                || DeviceModels.isSamsungJ710()
                || DeviceModels.isHtcD816v();
    }

    public static boolean needsRotationWorkaround() {
        return DeviceModels.isHonorElz() || DeviceModels.isHonorKoz();
    }

    public static boolean needsFocusWorkaround() {
        return DeviceModels.isSamsungJ730();
    }
}
