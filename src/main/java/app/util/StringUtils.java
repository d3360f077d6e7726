/*
 * Small null-tolerant string helpers: blank checks, equality of two non-blank strings, default
 * substitution, and pulling a digit or a version number out of free text. The parsing helpers
 * return a sentinel (-1 or an empty string) where a match can't be made.
 */
package app.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {

    /**
     * 两个字符串是否相等，其中两个字符串都不为空
     */
    public static boolean isSameNonEmpty(String str1, String str2) {
        // Whitespace-only strings count as blank, so two strings of spaces are never reported
        // equal.
        if (isBlank(str1) || isBlank(str2)) {
            return false;
        } else {
            return str1.equals(str2);
        }
    }

    public static int parseFirstDigit(String str) {
        int num = -1;

        try {
            // Strips every non-digit and keeps the first remaining digit, e.g. "v12b" becomes
            // "12", then 1. Null input or input with no digits throws inside the try and leaves
            // -1.
            String digitSlice = str.replaceAll("[^\\d]", "").substring(0, 1);
            num = Integer.parseInt(digitSlice);
        } catch (Exception e) {
        }

        return num;
    }

    /**
     * 提取版本号的纯数字部分
     * 如：
     * App4.0以上 -> 4.0
     * App3.6以上 -> 3.6
     * App5.8以上 -> 5.8
     * api5.1.1 -> 5.1
     */
    public static String extractVersion(String rawVersion) {
        String versionStr = "";
        Pattern pattern = Pattern.compile("(\\d+\\.\\d+)");
        Matcher matcher = pattern.matcher(rawVersion);
        // The first major.minor pair wins. Without one, the first run of digits is used, e.g.
        // "build 7" gives "7"; no digits gives an empty string. rawVersion must not be null.
        if (matcher.find()) {
            if (matcher.group(1) != null) {
                versionStr = matcher.group(1);
            }
        } else {
            pattern = Pattern.compile("(\\d+)");
            matcher = pattern.matcher(rawVersion);
            if (matcher.find() && matcher.group(1) != null) {
                versionStr = matcher.group(1);
            }
        }
        return versionStr;
    }

    /**
     * 字符串是否为空
     */
    public static boolean isBlank(String str) {
        return str == null || str.trim().length() <= 0;
    }

    public static String orDefault(String str, String defaultStr) {
        // Only null is replaced; empty or blank strings are returned unchanged.
        if (str == null) {
            return defaultStr;
        }
        return str;
    }

}
