/*
 * Two-button dialog that closes itself on either button and then tells a ConfirmListener which one
 * was pressed: the first button maps to onCancel, the second to onConfirm.
 */
package app.uninstall.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.uninstall.LayoutIds;
import app.uninstall.ViewIds;

public class ConfirmDialog extends BaseDialog {

    public ConfirmListener listener;

    public ConfirmDialog(@NonNull Context context) {
        super(context);
    }

    public void setListener(ConfirmListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.confirmDialog);

        findViews();
        bindClicks();
    }

    public TextView firstButton;
    public TextView secondButton;

    /**
     * Must run after setContentView in onCreate; before that findViewById returns null and
     * bindClicks would throw.
     */
    public final void findViews() {
        firstButton = findViewById(ViewIds.firstButton);
        secondButton = findViewById(ViewIds.secondButton);
    }

    public final void bindClicks() {
        firstButton.setOnClickListener(this::onFirstClick);
        secondButton.setOnClickListener(this::onSecondClick);
    }

    private void onFirstClick(View v) {
        // Dismissal comes before the callback, so the listener runs with this dialog already
        // closing.
        dismiss();

        if (listener != null) {
            listener.onCancel();
        }
    }

    private void onSecondClick(View v) {
        dismiss();

        if (listener != null) {
            listener.onConfirm();
        }
    }

    public interface ConfirmListener {
        void onConfirm();
        void onCancel();
    }
}
