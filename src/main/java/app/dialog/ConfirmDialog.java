/*
 * Two-button yes/no dialog whose title, message and button labels are set through chainable
 * setters and copied into the views in onStart. Either button dismisses the dialog and then
 * reports true or false to the OnChoiceListener.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import app.ui.binding.ConfirmDialogBinding;

public class ConfirmDialog extends SafeDialog {

    public OnChoiceListener listener;

    /**
     * Empty defaults mean the title is hidden and the layout's own button labels are kept.
     */
    public String title = "";
    public String message = "";
    public String confirmText = "";
    public String cancelText = "";
    public ConfirmDialogBinding binding;

    public final void bindListeners() {
        binding.tvYes.setOnClickListener(this::onConfirmClick);
        binding.tvNo.setOnClickListener(this::onCancelClick);
    }

    public final void updateViews() {
        if (TextUtils.isEmpty(title)) {
            binding.tvTitle.setVisibility(View.GONE);
        } else {
            binding.tvTitle.setVisibility(View.VISIBLE);
            binding.tvTitle.setText(title);
        }

        binding.tvContent.setText(message);

        if (!TextUtils.isEmpty(confirmText)) {
            binding.tvYes.setText(confirmText);
        }

        if (!TextUtils.isEmpty(cancelText)) {
            binding.tvNo.setText(cancelText);
        }
    }

    /**
     * The listener is called without a null check, so setListener must be called before either
     * button can be tapped.
     */
    private void onConfirmClick(View view) {
        dismiss();
        listener.onChoice(true);
    }

    private void onCancelClick(View view) {
        dismiss();
        listener.onChoice(false);
    }

    public ConfirmDialog(Context context) {
        super(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ConfirmDialogBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        bindListeners();
        // Made non-cancelable so that closing goes through the two buttons, each of which reports
        // a choice.
        setCancelable(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Views are refreshed on every start, so setters called before show take effect. Calls
        // made while the dialog is showing wait for the next start.
        updateViews();
    }

    public interface OnChoiceListener {
        void onChoice(boolean yes);
    }

    public ConfirmDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public ConfirmDialog setMessage(String message) {
        this.message = message;
        return this;
    }

    public ConfirmDialog setConfirmText(String text) {
        confirmText = text;
        return this;
    }

    public ConfirmDialog setCancelText(String text) {
        cancelText = text;
        return this;
    }

    public ConfirmDialog setListener(OnChoiceListener listener) {
        this.listener = listener;
        return this;
    }
}
