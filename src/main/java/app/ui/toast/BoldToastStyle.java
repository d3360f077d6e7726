/*
 * Applies ToastStyle's color, size and background first, then sets the default bold typeface, so
 * bold overrides any typeface already set.
 */
package app.ui.toast;

import android.graphics.Typeface;
import android.widget.TextView;

public class BoldToastStyle extends ToastStyle {
    public BoldToastStyle(int textColor, int textSize, int backgroundRes) {
        super(textColor, textSize, backgroundRes);
    }

    @Override
    public void applyStyle(TextView tv) {
        super.applyStyle(tv);
        tv.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
    }
}
