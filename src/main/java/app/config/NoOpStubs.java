/*
 * Holds two static placeholders: one returns false, the other does nothing.
 */
package app.config;

public class NoOpStubs {

    public static boolean returnFalse() {
        return false;
    }

    public static void doNothing() {
    }
}
