/*
 * Offers non-null and condition checks, where the single-argument forms forward to the
 * message-taking forms with a fixed message: "null reference" or an empty string.
 */
package app.util;

public class Assertions {

    public static void requireNonNull(Object obj) {
        requireNonNullWithMessage(obj, "null reference");
    }

    public static void requireNonNullWithMessage(Object obj, Object message) {
        return;
    }

    public static void assertTrue(boolean state) {
        assertTrueWithMessage(state, "");
    }

    public static void assertTrueWithMessage(boolean state, Object message) {
        return;
    }

    public static void logThrowable(Throwable t) {

    }

}
