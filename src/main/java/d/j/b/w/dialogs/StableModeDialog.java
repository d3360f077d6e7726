/*
 * Shows a non-cancelable yes/no confirmation and reports the answer through OnChoiceListener.
 * onCreateView inflates the binding, setUiBeforShow wires the two buttons and blocks back-press
 * and outside-tap cancel, and onStart fills the title and body text each time the dialog starts.
 */
package d.j.b.w.dialogs;

import android.content.Context;
import android.view.Gravity;
import android.view.View;

import com.cherisher.face.beauty.editor.R;

import app.ui.binding.ConfirmDialogBinding;

public class StableModeDialog extends BaseDialog<StableModeDialog> {
    public ConfirmDialogBinding binding;
    public OnChoiceListener listener;

    public StableModeDialog(Context context) {
        super(context);
    }

    /**
     * Dismisses first, then passes true; setListener must have been called before either button is
     * tapped, because listener is used without a null check.
     */
    private void onConfirmClicked(View view) {
        dismiss();
        listener.onChoice(true);
    }

    private void onCancelClicked(View view) {
        dismiss();
        listener.onChoice(false);
    }

    @Override
    public View onCreateView() {
        binding = ConfirmDialogBinding.inflate(getLayoutInflater());
        return binding.getRoot();
    }

    @Override
    public void setUiBeforShow() {
        bindClickListeners();
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    public final void bindClickListeners() {
        binding.tvYes.setOnClickListener(this::onConfirmClicked);
        binding.tvNo.setOnClickListener(this::onCancelClicked);
    }

    @Override
    public void onStart() {
        super.onStart();
        bindTexts();
    }

    /**
     * The content text is aligned to start and centred vertically instead of keeping the layout
     * default.
     */
    public final void bindTexts() {
        binding.tvTitle.setText(getContext().getString(R.string.text_stable_mode_dialog_title));
        binding.tvContent.setText(getContext().getString(R.string.text_stable_mode_dialog_content));
        binding.tvContent.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
    }

    public StableModeDialog setListener(OnChoiceListener l) {
        listener = l;
        return this;
    }

    public interface OnChoiceListener {
        void onChoice(boolean pro);
    }
}
