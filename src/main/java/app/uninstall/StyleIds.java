/*
 * Aliases three style resource ids so dialogs can reference the main, loading and input themes.
 */
package app.uninstall;

/**
 * @see R.style
 */
public final class StyleIds {

    public static final int dialogTheme = R.style.UninstallDialogTheme;
    public static final int loadingDialogTheme = R.style.UninstallLoadingDialogTheme;
    public static final int inputDialogStyle = R.style.UninstallInputDialogStyle;
}
