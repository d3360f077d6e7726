/*
 * Adapts an ImageDrawer finish notification to a Consumer, passing the success flag unchanged to
 * the callback given at construction.
 */
package app.edit.panel;

import androidx.core.util.Consumer;

import app.filter.round.ImageDrawer;

public final class FinishCallbackAdapter implements ImageDrawer.FinishListener {
    public final Consumer callback;

    public FinishCallbackAdapter(Consumer callback) {
        this.callback = callback;
    }

    @Override
    public final void onFinish(boolean success) {
        callback.accept(success);
    }
}
