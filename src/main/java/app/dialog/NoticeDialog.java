/*
 * Single-action notice with an optional close icon, configured through chainable setters and
 * applied to the views in onStart. The action button dismisses and then calls OnActionListener if
 * one is set. The close icon only dismisses.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import app.ui.binding.DialogConfirmOkBinding;

public class NoticeDialog extends SafeDialog {

    public OnActionListener listener;

    public String title = "";
    public String message = "";
    public String confirmText = "";
    public boolean showCancel = false;
    public DialogConfirmOkBinding binding;

    public final void bindListeners() {
        binding.tvYes.setOnClickListener(this::onConfirmClick);
        binding.ivBtnClose.setOnClickListener(this::onCloseClick);
    }

    public final void updateViews() {
        if (TextUtils.isEmpty(title)) {
            binding.tvTitle.setVisibility(View.GONE);
        } else {
            binding.tvTitle.setVisibility(View.VISIBLE);
            binding.tvTitle.setText(title);
        }

        // Like the title, an empty message hides its view instead of showing blank text.
        if (TextUtils.isEmpty(message)) {
            binding.tvContent.setVisibility(View.GONE);
        } else {
            binding.tvContent.setVisibility(View.VISIBLE);
            binding.tvContent.setText(message);
        }

        if (!TextUtils.isEmpty(confirmText)) {
            binding.tvYes.setText(confirmText);
        }

        // The close icon is only ever made visible here. Setting showCancel back to false after a
        // start leaves it showing on later starts.
        if (showCancel) {
            binding.ivBtnClose.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Dismisses before notifying. A missing listener is allowed.
     */
    private void onConfirmClick(View view) {
        dismiss();
        if (listener != null) {
            listener.onAction();
        }
    }

    private void onCloseClick(View view) {
        dismiss();
    }

    public NoticeDialog(Context context) {
        super(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DialogConfirmOkBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        bindListeners();
        // Not cancelable, so the action button and, when shown, the close icon are the ways out.
        setCancelable(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        updateViews();
    }

    public interface OnActionListener {
        void onAction();
    }

    public NoticeDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public NoticeDialog setMessage(String message) {
        this.message = message;
        return this;
    }

    public NoticeDialog setConfirmText(String text) {
        confirmText = text;
        return this;
    }

    public NoticeDialog setShowCancel(boolean show) {
        showCancel = show;
        return this;
    }

    public NoticeDialog setListener(OnActionListener listener) {
        this.listener = listener;
        return this;
    }
}
