/*
 * Offers a static attachListener method whose body does nothing with its argument.
 */
package d.j.b.w.dranetra;

public final class DraneTraDialogUtils {

    public static void attachListener(DraneTraDialog.DraneTraListener listener) {
    }


}
