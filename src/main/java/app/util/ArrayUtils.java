/*
 * Maps each element of an object array into a new array whose runtime element type is the given
 * class, because generic arrays cannot be created directly.
 */
package app.util;

import java.lang.reflect.Array;

public class ArrayUtils {

    public static <T, V> V[] mapToArray(T[] list, Class<? extends V> clazz, CollectionUtils.Mapper<T, V> mapper) {
        if (list == null) {
            return (V[]) Array.newInstance(clazz, 0);
        }
        V[] target = (V[]) Array.newInstance(clazz, list.length);
        for (int i = 0; i < list.length; i++) {
            // A mapper result that is not assignable to clazz throws ArrayStoreException.
            target[i] = mapper.apply(list[i]);
        }
        return target;
    }
}
