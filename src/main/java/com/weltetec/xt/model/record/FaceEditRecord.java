/*
 * Stores per-side face-reshape intensity arrays and a shape mode. makeCompatible resizes arrays
 * saved with a different length so both sides match the current FaceEnum count, filling new slots
 * from FaceReshape defaults. same compares the mode and then both arrays element by element.
 */
package com.weltetec.xt.model.record;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.weltetec.xt.detect.facelandmark.FaceEnum;
import com.weltetec.xt.model.image.FaceReshape;

import java.util.Arrays;

public class FaceEditRecord extends BaseEditRecord {
    public float[] leftIntensities;
    public float[] rightIntensities;

    public int shapeMode;

    public FaceEditRecord() {
    }

    public FaceEditRecord(String cover, long createTime) {
        super(1, cover, createTime);
    }

    // 兼容之前版本长度不同的强度数组
    @JsonIgnore
    public void makeCompatible() {
        // Runs only when both arrays are present, and only the left array's length decides it.
        // Example: with 10 saved entries and a larger enum count, entries 0 to 9 are kept and the
        // rest come from fresh clones of defaultIntensities.
        int max = FaceEnum.values().length;
        if (leftIntensities != null && rightIntensities != null) {
            if (leftIntensities.length != max) {
                float[] newLeft = FaceReshape.defaultIntensities.clone();
                float[] newRight = FaceReshape.defaultIntensities.clone();
                System.arraycopy(leftIntensities, 0, newLeft, 0, leftIntensities.length);
                System.arraycopy(rightIntensities, 0, newRight, 0, rightIntensities.length);
                leftIntensities = newLeft;
                rightIntensities = newRight;
            }
        }
    }

    @JsonIgnore
    @Override
    public boolean same(BaseEditRecord edit) {
        if (!(edit instanceof FaceEditRecord)) {
            return false;
        }
        FaceEditRecord record = (FaceEditRecord) edit;
        if (this.shapeMode != record.shapeMode) {
            return false;
        }
        // Arrays.equals compares elements exactly, with no tolerance, and treats two null arrays
        // as equal.
        if (!Arrays.equals(this.leftIntensities, record.leftIntensities)) {
            return false;
        }
        return Arrays.equals(this.rightIntensities, record.rightIntensities);
    }

}
