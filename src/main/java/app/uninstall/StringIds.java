package app.uninstall;

/**
 * @see R.string
 */
public final class StringIds {
    public static final int languageCode = R.string.language;
    public static final int cleanSuccess = R.string.uninstall_clean_success;
    public static final int nothingToClean = R.string.uninstall_nothing_to_clean;
    public static final int sizeFormat = R.string.uninstall_size_format;
    public static final int dialogButton = R.string.uninstall_dialog_button;
    public static final int priceMessage = R.string.uninstall_price_message;
    public static final int removeAdMessage = R.string.uninstall_remove_ad_message;
    public static final int submitSuccess = R.string.uninstall_submit_success;
}
