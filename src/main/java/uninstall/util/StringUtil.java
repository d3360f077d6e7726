/*
 * Substitutes def only for null; an empty string is returned unchanged.
 */
package uninstall.util;

public class StringUtil {
    public static String defaultIfNull(String str, String def) {
        if (str == null) {
            return def;
        }
        return str;
    }
}
