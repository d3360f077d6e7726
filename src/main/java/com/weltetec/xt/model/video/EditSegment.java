/*
 * Ties one edit info to a time range, with a unique id from IdGenerator unless a copy keeps the
 * existing id.
 */
package com.weltetec.xt.model.video;

import com.weltetec.xt.model.IdGenerator;

public class EditSegment<T extends BaseEditInfo> {
    public final int id;
    public long startTime;
    public long endTime;
    public T editInfo;

    public EditSegment() {
        id = IdGenerator.genId();
    }

    public long getDuration() {
        return endTime - startTime;
    }

    public EditSegment<T> instanceCopy(boolean keepId) {
        EditSegment<T> copied;
        if (keepId) {
            copied = new EditSegment<>(this.id);
        } else {
            copied = new EditSegment<>();
        }
        copied.startTime = startTime;
        copied.endTime = endTime;
        // This unchecked cast relies on each instanceCopy override returning its own class.
        copied.editInfo = editInfo == null ? null : (T) editInfo.instanceCopy();
        return copied;
    }

    public boolean timeWithin(long time) {
        // Both ends are inclusive, so a segment [100, 200] contains both 100 and 200.
        return startTime <= time && time <= endTime;
    }

    // query
    public boolean withinPeriod(long startTime, long endTime) {
        // This is an overlap test with inclusive ends. A segment [100, 200] against the period
        // [200, 300] returns true, while [201, 300] returns false.
        return !(this.startTime > endTime || this.endTime < startTime);
    }

    public EditSegment(int id) {
        this.id = id;
    }
}
