/*
 * Holds one static method that does nothing.
 */
package app.beauty.menu;

public class NoOpHelper {

    public static void noop() {
    }
}
