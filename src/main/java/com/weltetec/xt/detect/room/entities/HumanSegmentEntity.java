package com.weltetec.xt.detect.room.entities;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import app.pose.TrackInfo;
import app.util.Serializer;

/**
 * The person mask found in the frame at `time` (its image path, box, outline and size), stored as a
 * serialized map.
 */
@Entity
public class HumanSegmentEntity {
    @PrimaryKey
    public long time;
    public byte[] data;

    public static HumanSegmentEntity by(long time, TrackInfo info) {
        SerializableMap map = new SerializableMap();
        map.put("name", info.name);
        map.putFloatArray("points", info.points);
        map.putFloatArray("scores", info.scores);
        map.putInt("width", info.width);
        map.putInt("height", info.height);
        HumanSegmentEntity entity = new HumanSegmentEntity();
        entity.time = time;
        entity.data = Serializer.toBytes(map);
        return entity;
    }

    /** Null when there is no data or it does not read back. */
    public TrackInfo toPTHumanSegment() {
        if (data == null) {
            return null;
        }
        SerializableMap map = Serializer.readObjectFromBytes(data);
        if (map == null) {
            return null;
        }
        TrackInfo info = new TrackInfo();
        info.name = (String) map.get("name");
        info.points = map.getFloatArray("points");
        info.scores = map.getFloatArray("scores");
        info.width = map.getInt("width", 0);
        info.height = map.getInt("height", 0);
        return info;
    }
}
