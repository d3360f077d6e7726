package com.weltetec.xt.detect.room.entities;

import java.util.HashMap;

/**
 * A detection result in a form Java serialization stores: named ints, booleans, float arrays and nested
 * maps. FaceEntity and HumanSegmentEntity keep it as their data blob.
 */
public class SerializableMap extends HashMap<String, Object> {
    private static final long serialVersionUID = 1L;

    public void putInt(String key, int value) {
        put(key, value);
    }

    public int getInt(String key, int defaultValue) {
        Object value = get(key);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    /** False when the key is missing. */
    public boolean getBoolean(String key) {
        return Boolean.TRUE.equals(get(key));
    }

    public void putFloatArray(String key, float[] value) {
        put(key, value);
    }

    public float[] getFloatArray(String key) {
        return (float[]) get(key);
    }

    public void putSerializableMapArray(String key, SerializableMap[] value) {
        put(key, value);
    }

    public SerializableMap[] getSerializableMapArray(String key) {
        return (SerializableMap[]) get(key);
    }
}
