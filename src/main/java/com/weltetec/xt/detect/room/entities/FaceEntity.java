package com.weltetec.xt.detect.room.entities;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import app.pose.FaceResult;
import app.util.Serializer;

/**
 * The faces found in the frame at `time`, stored as a serialized FaceResult map.
 */
@Entity
public class FaceEntity {
    @PrimaryKey
    public long time;
    public byte[] data;

    public static FaceEntity by(long time, FaceResult result) {
        FaceEntity entity = new FaceEntity();
        entity.time = time;
        entity.data = Serializer.toBytes(result.toMap());
        return entity;
    }

    /** Null when there is no data or it does not read back. */
    public FaceResult toPTFaceArr() {
        if (data == null) {
            return null;
        }
        SerializableMap map = Serializer.readObjectFromBytes(data);
        return map == null ? null : FaceResult.fromMap(map);
    }
}
