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
    /** Backgrounds of the "more" dialog's submit button (drawables). */
    public static final int submitDisabledBg = R.drawable.uninstall_submit_disabled_bg;
    public static final int submitEnabledBg = R.drawable.uninstall_submit_enabled_bg;
}
