/*
 * Non-cancelable, background-less message dialog whose whole container reports a tap to an
 * optional OnConfirmListener.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.prilaren.album.R;

import app.ui.binding.SaveToAlbumBinding;

public class MessageDialog extends SafeDialog {

    public final String message;
    public SaveToAlbumBinding binding;
    /**
     * Optional. While null, taps on the container do nothing.
     */
    public OnConfirmListener listener;

    public final void bindListeners() {
        binding.container.setOnClickListener(this::onConfirmClick);
    }

    public final void setupViews() {
        setCancelable(false);
        binding.message.setText(message);
    }

    /**
     * A tap does not dismiss the dialog. Closing it is left to the listener.
     */
    private void onConfirmClick(View view) {
        OnConfirmListener listener = this.listener;
        if (listener != null) {
            listener.onConfirm();
        }
    }

    public void setListener(OnConfirmListener listener) {
        this.listener = listener;
    }

    public MessageDialog(Context context, String message) {
        // Uses the NoBgDialog style. The message is fixed at construction and written into the
        // view in onCreate.
        super(context, R.style.NoBgDialog);
        this.message = message;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = SaveToAlbumBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        setupViews();
        bindListeners();
    }

    public interface OnConfirmListener {
        void onConfirm();
    }

}
