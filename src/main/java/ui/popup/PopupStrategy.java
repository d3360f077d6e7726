package ui.popup;

import android.app.Application;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Shows each message as a system toast whose view comes from the layout set last, placed by its
 * gravity, offsets and margins. A newer message replaces the one still showing.
 */
public class PopupStrategy implements PopupDelegate {
    public Application application;
    public PopupLayout<?> layout;
    public Toast toast;

    @Override
    public void init(Application app) {
        application = app;
    }

    @Override
    public void setLayout(PopupLayout<?> layout) {
        this.layout = layout;
    }

    /**
     * Short texts stay for Toast.LENGTH_SHORT, longer ones for Toast.LENGTH_LONG.
     */
    public int computeDuration(CharSequence text) {
        return text != null && text.length() > 20 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
    }

    @Override
    public void show(CharSequence message) {
        dismiss();
        View view = layout.createView(application);
        View messageView = view.findViewById(android.R.id.message);
        if (messageView instanceof TextView) {
            ((TextView) messageView).setText(message);
        }
        toast = new Toast(application);
        toast.setView(view);
        toast.setDuration(computeDuration(message));
        toast.setGravity(layout.getGravity(), layout.getXOffset(), layout.getYOffset());
        toast.setMargin(layout.getHorizontalMargin(), layout.getVerticalMargin());
        toast.show();
    }

    @Override
    public void dismiss() {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }
}
