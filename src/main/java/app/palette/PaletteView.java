/*
 * Shown with a start colour and its source, or hidden.
 */
package app.palette;

public interface PaletteView {
    void onShow(int srcStartColor, int srcStartColorType);

    void onHide();
}
