package com.weltetec.xt.detect.room.entities;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import app.pose.BodyKeypoints;
import app.util.FloatBufferUtils;

/**
 * The body keypoints found in the frame at `time`, stored as their float array's bytes. A stored row
 * is a finished detection: isDetect is set and isTemp is not.
 */
@Entity
public class BodyEntity {
    @PrimaryKey
    public long time;
    public boolean isTemp;
    public boolean isDetect;
    public byte[] data;

    public static BodyEntity by(long time, BodyKeypoints keypoints) {
        BodyEntity entity = new BodyEntity();
        entity.time = time;
        entity.isTemp = false;
        entity.isDetect = true;
        entity.data = keypoints.toBytes();
        return entity;
    }

    /** Null when there is no data. */
    public BodyKeypoints toPTBody() {
        if (data == null || data.length == 0) {
            return null;
        }
        return new BodyKeypoints(FloatBufferUtils.bytesToFloats(data));
    }
}
