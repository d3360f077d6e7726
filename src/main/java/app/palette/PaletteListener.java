/*
 * Callbacks for live colour changes, back and forward availability, edit end, and confirm or
 * cancel.
 */
package app.palette;

public interface PaletteListener {
    void onHistoryChanged(boolean showBackward, boolean showForward);

    void onColorChanged(int srcColor, int srcColorType);

    void onEditEnd();

    void onConfirm(int srcColor, int srcColorType);

    void onCancel(int srcStartColor, int srcStartColorType);
}
