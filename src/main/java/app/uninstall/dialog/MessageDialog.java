/*
 * Shows a fixed title and message and notifies an optional ConfirmListener when the message text
 * is tapped. onCreate sets the layout first, then fills the two text views found in it, then
 * attaches the click handler, so each step works on views the step before it made available.
 */
package app.uninstall.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.uninstall.LayoutIds;
import app.uninstall.ViewIds;

public class MessageDialog extends BaseDialog {
    public final String title;
    public final String message;
    public TextView titleView;
    public TextView messageView;
    public ConfirmListener listener;

    public interface ConfirmListener {
        void onConfirm();
    }

    public MessageDialog(Context context, String title, String message) {
        super(context);
        this.title = title;
        this.message = message;
    }

    private void onConfirmClicked(View view) {
        // The dialog closes first and the listener is called after; with no listener set, a tap
        // only closes it.
        dismiss();

        if (listener != null) {
            listener.onConfirm();
        }
    }

    public final void bindClickListeners() {
        messageView.setOnClickListener(this::onConfirmClicked);
    }

    public final void initViews() {
        titleView = findViewById(ViewIds.messageTitle);
        messageView = findViewById(ViewIds.messageContent);

        titleView.setText(title);
        messageView.setText(message);
    }

    public void setListener(ConfirmListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.dialogMessage);

        initViews();
        bindClickListeners();
    }
}
