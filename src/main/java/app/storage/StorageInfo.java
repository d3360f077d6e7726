/*
 * Holds storage sizes in bytes. One constructor fills the device total and free space, the other
 * the per-app code, data and cache sizes; any field not set stays 0.
 */
package app.storage;

public class StorageInfo {
    public long totalBytes;
    public long freeBytes;
    public long codeBytes;
    public long dataBytes;
    public long cacheBytes;

    public StorageInfo(long totalBytes, long freeBytes) {
        this.totalBytes = totalBytes;
        this.freeBytes = freeBytes;
    }

    public StorageInfo(long codeBytes, long dataBytes, long cacheBytes) {
        this.codeBytes = codeBytes;
        this.dataBytes = dataBytes;
        this.cacheBytes = cacheBytes;
    }
}
