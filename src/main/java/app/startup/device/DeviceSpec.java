package app.startup.device;

/**
 * What AppConfig measured of the device: the CPU's level in the CPU tables (-1 when the CPU is not
 * listed) and the total RAM in GB.
 */
public class DeviceSpec {
    public int cpuLevel = -1;
    public float memoryGb;
}
