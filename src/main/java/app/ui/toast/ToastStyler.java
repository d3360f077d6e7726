package app.ui.toast;

import android.widget.TextView;

public interface ToastStyler {
    /**
     * ToastHelper calls this after setting the text, so styles override its defaults.
     */
    void applyStyle(TextView view);
}
