/*
 * Static utility class offering an attach entry point for VIP unlock listeners.
 */
package app.dialog;

public final class DialogHelper {

    public static void attach(VipUnlockDialog.VipActionListener listener) {

    }
}
