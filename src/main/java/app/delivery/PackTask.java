/*
 * Plain holder pairing a pack name with its listener and an autoStart flag.
 */
package app.delivery;

public class PackTask {
    public String packName;
    public DeliveryListener listener;
    public boolean autoStart;
}
