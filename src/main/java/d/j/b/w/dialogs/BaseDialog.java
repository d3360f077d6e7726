package d.j.b.w.dialogs;

import android.content.Context;

import d.h.b.b.a.a_2;

/**
 * The type parameter is the subclass itself, handed on to the base as T.
 */
public abstract class BaseDialog<T extends BaseDialog<T>> extends a_2<T> {

    public BaseDialog(Context context) {
        super(context);
    }

    // An IllegalArgumentException from the base implementation is only logged.
    @Override
    public void k() {
        try {
            super.k();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }
}
