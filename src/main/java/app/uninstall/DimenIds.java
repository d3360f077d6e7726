package app.uninstall;

/**
 * @see R.dimen
 */
public final class DimenIds {

    /**
     * Outer and inner padding dimension resources for the uninstall dialogs.
     */
    public static final int dialogPaddingOut = R.dimen.uninstall_dialog_padding_out;
    public static final int dialogPaddingIn = R.dimen.uninstall_dialog_padding_in;
}
