/*
 * Builds the palette panel for a context and a parent view. The default listener does nothing, so
 * a panel built without setListener still has a non-null callback target. setListener returns the
 * builder for chaining, and each build inflates a new panel and attaches it to the parent.
 */
package app.palette;

import android.content.Context;
import android.view.ViewGroup;

public class PaletteBuilder {
    public final Context context;
    public final ViewGroup parent;

    public PaletteListener listener;

    public PaletteBuilder(Context context, ViewGroup parent) {
        this.context = context;
        this.parent = parent;
        this.listener = new PaletteListener() {
            @Override
            public void onHistoryChanged(boolean showBackward, boolean showForward) {
            }

            @Override
            public void onColorChanged(int srcColor, int srcColorType) {
            }

            @Override
            public void onEditEnd() {
            }

            @Override
            public void onConfirm(int srcColor, int srcColorType) {
            }

            @Override
            public void onCancel(int srcColor, int srcColorType) {
            }
        };
    }

    public PaletteView build() {
        return new ColorPalettePanel(context, parent, listener);
    }

    public PaletteBuilder setListener(PaletteListener listener) {
        this.listener = listener;
        return this;
    }
}
