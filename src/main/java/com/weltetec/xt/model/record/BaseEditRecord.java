/*
 * Common header for saved edit records, holding version, cover and creation time; each subclass
 * decides value equality through same.
 */
package com.weltetec.xt.model.record;

public abstract class BaseEditRecord {
    public int version;
    public String cover;
    public long createTime;

    public BaseEditRecord() {
    }

    public BaseEditRecord(int version, String cover, long createTime) {
        this.version = version;
        this.cover = cover;
        this.createTime = createTime;
    }

    public abstract boolean same(BaseEditRecord edit);
}
