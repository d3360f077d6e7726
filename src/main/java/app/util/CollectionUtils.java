/*
 * Small generic helpers that search, filter, map and prune collections through single-method
 * callback interfaces, and check whether every entry of an int or float array is zero. Each helper
 * treats a null collection or array as empty, and the list-returning helpers return a new
 * ArrayList in the source's iteration order, never null.
 */
package app.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class CollectionUtils {
    public interface Predicate<T> {
        boolean test(T value);
    }

    public interface IndexedPredicate<T> {
        boolean test(T value, int index);
    }

    /**
     * Returns the first element in iteration order that the predicate accepts; null means no match
     * or a null collection, and is also returned when a null element matches.
     */
    public static <T> T findFirst(Collection<T> collection, Predicate<T> predicate) {
        if (collection != null) {
            for (T t : collection) {
                if (predicate.test(t)) {
                    return t;
                }
            }
        }
        return null;
    }

    public static <T> List<T> filter(Collection<T> collection, Predicate<T> predicate) {
        List<T> res = new ArrayList<>();
        if (collection != null) {
            for (T t : collection) {
                if (predicate.test(t)) {
                    res.add(t);
                }
            }
        }
        return res;
    }

    public static <T> List<T> filterWithIndex(Collection<T> collection, IndexedPredicate<T> predicate) {
        List<T> res = new ArrayList<>();
        if (collection != null) {
            // Counts every visited element, not only kept ones: for [a, b, c], a predicate that
            // keeps index 1 returns [b].
            int index = 0;
            for (T t : collection) {
                if (predicate.test(t, index)) {
                    res.add(t);
                }
                index++;
            }
        }
        return res;
    }

    /**
     * Null and empty arrays both count as all zero.
     */
    public static boolean allZero(int[] array) {
        if (array != null) {
            for (int i : array) {
                if (i != 0) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean allNearZero(float[] array) {
        if (array != null) {
            for (float i : array) {
                // The tolerance is 1e-05 on either side of zero, so -0.000001 passes and 0.0001
                // fails.
                if (Math.abs(i) > 1e-05F) {
                    return false;
                }
            }
        }
        return true;
    }

    public interface Mapper<T, V> {
        V apply(T t);
    }

    public static <T, V> List<V> map(Collection<T> collection, Mapper<T, V> mapper) {
        List<V> res = new ArrayList<>();
        if (collection != null) {
            for (T t : collection) {
                res.add(mapper.apply(t));
            }
        }
        return res;
    }

    public interface RemovalPredicate<T> {
        boolean remove(T value);
    }

    public static <T> void removeMatching(Collection<T> collection, RemovalPredicate<T> removalPredicate) {
        if (collection == null || collection.isEmpty()) {
            return;
        }
        Iterator<T> iterator = collection.iterator();
        while (iterator.hasNext()) {
            T t = iterator.next();
            if (removalPredicate.remove(t)) {
                // Removing through the iterator keeps the loop's position valid; the collection
                // must support removal.
                iterator.remove();
            }
        }
    }

}
