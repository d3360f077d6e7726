/*
 * Null-safe check that a list holds at least one element.
 */
package app.util;

import java.util.List;

public class ListUtils {
    public static <T> boolean isNotEmpty(List<T> arr) {
        return arr != null && !arr.isEmpty();
    }
}
