/*
 * Result dialog that shows the app icon from UninstallState and offers three exits. The close icon
 * only dismisses, while confirm and cancel dismiss and then call the matching ResultListener
 * method. Views are looked up in onCreate after setContentView, so these fields stay null until
 * the dialog is first shown.
 */
package app.uninstall.dialog;

import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.uninstall.LayoutIds;
import app.uninstall.UninstallState;
import app.uninstall.ViewIds;

public class ResultDialog extends BaseDialog {

    public ResultListener listener;

    public ResultDialog(@NonNull Context context) {
        super(context);
    }

    public void setListener(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.resultDialog);

        findViews();
        bindClicks();
    }

    public ImageView closeButton;
    public ImageView iconView;
    public TextView confirmButton;
    public TextView cancelButton;

    public final void findViews() {
        closeButton = findViewById(ViewIds.closeButton);
        iconView = findViewById(ViewIds.appIcon);
        confirmButton = findViewById(ViewIds.confirmButton);
        cancelButton = findViewById(ViewIds.cancelButton);

        cancelButton.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

        // An iconRes of 0 means none was passed to start(), so the layout's own image is kept.
        if (UninstallState.iconRes != 0) {
            iconView.setImageResource(UninstallState.iconRes);
        }
    }

    public final void bindClicks() {
        closeButton.setOnClickListener(this::onCloseClick);
        confirmButton.setOnClickListener(this::onConfirmClick);
        cancelButton.setOnClickListener(this::onCancelClick);
    }

    /**
     * Closing gives the listener no callback, unlike confirm and cancel.
     */
    private void onCloseClick(View v) {
        dismiss();
    }

    private void onConfirmClick(View v) {
        dismiss();

        if (listener != null) {
            listener.onConfirm();
        }
    }

    private void onCancelClick(View v) {
        dismiss();

        if (listener != null) {
            listener.onCancel();
        }
    }

    public interface ResultListener {
        void onConfirm();
        void onCancel();
    }
}
