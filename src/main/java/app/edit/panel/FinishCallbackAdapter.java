package app.edit.panel;

import c.j.m.a_2;

import app.filter.round.ImageDrawer;

/**
 * Passes the drawer's finish result unchanged to the wrapped callback.
 */
public final class FinishCallbackAdapter implements ImageDrawer.FinishListener {
    public final a_2 callback;

    public FinishCallbackAdapter(a_2 callback) {
        this.callback = callback;
    }

    @Override
    public final void onFinish(boolean success) {
        callback.accept(success);
    }
}
