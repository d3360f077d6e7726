/*
 * Plain row model for the cache-cleaning list. type picks the row layout and action in
 * CleanCacheAdapter, index is passed back to its listener, size is shown through FileSizeFormat,
 * and extra carries a payload such as a StorageInfo.
 */
package app.cache.ui;

public class CacheItemInfo {
    public int type;
    public int index;
    public String title;
    public String subtitle;
    public long size;
    public Object extra;

    public CacheItemInfo() {
    }

    // type
    // 0: StorageInfo
    // 1: CleanAllCache
    // 2: CleanCurrentCache
    // 3: ManageMyData
    public CacheItemInfo(int type, int index, long size, String title, String subtitle) {
        this.type = type;
        this.index = index;
        this.title = title;
        this.subtitle = subtitle;
        this.size = size;
    }

    public CacheItemInfo(int type, int index, long size, Object extra, String title, String subtitle) {
        this.type = type;
        this.index = index;
        this.title = title;
        this.subtitle = subtitle;
        this.size = size;
        this.extra = extra;
    }
}
