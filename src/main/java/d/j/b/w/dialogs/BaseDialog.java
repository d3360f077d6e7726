/*
 * Generic base over the flyco BaseDialog whose self-type parameter T lets inherited chained
 * setters return the concrete subclass, and which overrides superDismiss to catch one exception
 * type.
 */
package d.j.b.w.dialogs;

import android.content.Context;

public abstract class BaseDialog<T extends BaseDialog<T>> extends com.flyco.dialog.widget.base.BaseDialog<T> {

    public BaseDialog(Context context) {
        super(context);
    }

    // An IllegalArgumentException from the base implementation is only logged.
    @Override
    public void superDismiss() {
        try {
            super.superDismiss();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }
}
