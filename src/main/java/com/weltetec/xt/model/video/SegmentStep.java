/*
 * An edit step that holds a list of segments, each identified by an integer id, plus a person
 * index and a menu id. getMaxSegmentId and isExistId scan the list in order and treat a null list
 * as empty.
 */
package com.weltetec.xt.model.video;

import com.weltetec.xt.model.EditStep;

import java.util.List;

public class SegmentStep<T extends BaseEditInfo> extends EditStep {
    public List<EditSegment<T>> segments;
    public int person;
    /**
     * Stays -1 unless the four-argument constructor supplies another value.
     */
    public int currentStepMenuId = -1;

    @Deprecated()
    public SegmentStep() {

    }

    /**
     * Returns -1 for a null or empty list; ids 2, 5, 3 give 5.
     */
    public int getMaxSegmentId() {
        if (segments == null) {
            return -1;
        }
        int max = -1;
        for (EditSegment<T> segment : segments) {
            if (segment.id > max) {
                max = segment.id;
            }
        }
        return max;
    }

    /**
     * Linear scan that stops at the first segment with a matching id.
     */
    public boolean isExistId(int id) {
        if (segments == null) {
            return false;
        }
        for (EditSegment<T> segment : segments) {
            if (segment.id == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps the given list reference as-is rather than copying it.
     */
    public SegmentStep(int stepId, List<EditSegment<T>> segments, int person) {
        super(stepId);
        this.segments = segments;
        this.person = person;
        this.currentStepMenuId = -1;
    }

    public SegmentStep(int stepId, List<EditSegment<T>> segments, int person, int currentStepMenuId) {
        super(stepId);
        this.segments = segments;
        this.person = person;
        this.currentStepMenuId = currentStepMenuId;
    }
}
