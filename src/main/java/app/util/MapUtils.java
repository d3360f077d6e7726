/*
 * Builds a new HashMap with the same keys, with each value replaced by what the transform returns
 * for that key and its old value; the input's iteration order is not kept.
 */
package app.util;

import java.util.HashMap;
import java.util.Map;

public class MapUtils {

    public interface MapTransform<K, V, TV> {
        TV transform(K key, V value);
    }

    public static <K, V, TV> Map<K, TV> mapValues(Map<K, V> holder, MapTransform<K, V, TV> mapTransform) {
        Map<K, TV> values = new HashMap<>();
        for (K key : holder.keySet()) {
            values.put(key, mapTransform.transform(key, holder.get(key)));
        }
        return values;
    }
}
