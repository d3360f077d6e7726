/*
 * Holds effect parameters in an insertion-ordered map whose values may be numbers, lists or nested
 * maps that act as named groups. Typed getters read from the top level or from a group. They
 * coerce any numeric box to the requested type and return a default when the key is missing or not
 * numeric. Setters and mergeFrom write through the same map.
 */
package gl.effect;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class EffectParams {
    /**
     * Public and mutable, so callers can read or edit entries directly; insertion order is
     * preserved.
     */
    public final LinkedHashMap<String, Object> values;

    public EffectParams() {
        this(4);
    }

    public EffectParams(int capacity) {
        values = new LinkedHashMap<>(capacity);
    }

    public EffectParams(Map<String, Object> params) {
        values = new LinkedHashMap<>();
        copyMap(params, values);
    }

    public boolean contains(String key) {
        return values.containsKey(key);
    }

    /**
     * Nested maps are copied recursively into new LinkedHashMaps, and ArrayLists into new lists
     * holding the same elements; other values are shared. Keys already in dest are overwritten,
     * and a nested map replaces the old one whole rather than merging key by key.
     */
    public final void copyMap(Map<String, Object> src, Map<String, Object> dest) {
        for (Map.Entry<String, Object> entry : src.entrySet()) {
            Object v = entry.getValue();
            if (v instanceof Map) {
                Map<String, Object> subMap = new LinkedHashMap<>();
                copyMap((Map<String, Object>) v, subMap);
                dest.put(entry.getKey(), subMap);
            } else if (v instanceof ArrayList) {
                dest.put(entry.getKey(), new ArrayList<>((ArrayList) v));
            } else {
                dest.put(entry.getKey(), v);
            }
        }
    }

    /**
     * Asking for a missing group inserts an empty one, so even a read through a group adds that
     * key to values. A key that holds a non-map value throws.
     */
    public final Map<String, Object> getOrCreateGroup(String groupKey) {
        Object obj = values.get(groupKey);
        Map<String, Object> subValues;
        if (obj instanceof Map) {
            subValues = (Map<String, Object>) obj;
        } else if (obj == null) {
            subValues = new LinkedHashMap<>();
            values.put(groupKey, subValues);
        } else {
            throw new RuntimeException("??? " + groupKey);
        }
        return subValues;
    }

    public float getFloat(String key) {
        return getFloatInGroup(null, key);
    }

    public float getFloatInGroup(String group, String key) {
        Map<String, Object> subValues = group == null ? values : getOrCreateGroup(group);
        return getFloatFromMap(key, subValues);
    }

    /**
     * Widens each numeric box to float: a Double 0.25 gives 0.25f, while a missing key or a String
     * gives 0f.
     */
    public final float getFloatFromMap(String key, Map<String, Object> subValues) {
        Object object = subValues.get(key);
        try {
            if (object instanceof Float) {
                return (float) object;
            } else if (object instanceof Integer) {
                return (int) object;
            } else if (object instanceof Long) {
                return (long) object;
            } else if (object instanceof Double) {
                return (float) (double) object;
            } else {
                return 0f;
            }
        } catch (Exception e) {
            Log.e("FxBean", "getFloatParam: " + key + " " + object);
        }
        return 0f;
    }

    public int getInt(String key) {
        return getIntInGroup(null, key);
    }

    public int getIntInGroup(String group, String key) {
        Map<String, Object> subValues = group == null ? values : getOrCreateGroup(group);
        return getIntFromMap(key, subValues, 0);
    }

    /**
     * Narrowing truncates toward zero, so Float 2.7 gives 2 and -2.7 gives -2. A Long outside the
     * int range keeps only its low 32 bits.
     */
    public final int getIntFromMap(String key, Map<String, Object> subValues, int defaultValue) {
        Object object = subValues.get(key);
        try {
            if (object instanceof Integer) {
                return (int) object;
            } else if (object instanceof Long) {
                return (int) (long) object;
            } else if (object instanceof Float) {
                return (int) (float) object;
            } else if (object instanceof Double) {
                return (int) (double) object;
            } else {
                return defaultValue;
            }
        } catch (Exception e) {
            Log.e("FxBean", "getIntParam: " + key + " " + object);
        }
        return defaultValue;
    }

    public void setFloat(String key, float value) {
        setFloatInGroup(null, key, value);
    }

    public void setFloatInGroup(String group, String key, float value) {
        Map<String, Object> subValues = group == null ? values : getOrCreateGroup(group);
        putValue(key, value, subValues);
    }

    public final void putValue(String key, Object value, Map<String, Object> subValues) {
        subValues.put(key, value);
    }

    /**
     * 将 params合并入当前参数。
     * key相同的项会进行覆盖。
     * @param params 另一个同结构的参数。
     */
    public void mergeFrom(Map<String, Object> params) {
        copyMap(params, values);
    }
}
