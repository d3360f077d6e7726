/*
 * Dialog that asks the user to download the AI_REMOVE model assets and shows the download progress
 * on its confirm text. The confirm click calls startDownload, which either joins a download that
 * is already running or starts a new one through the AssetsDeliveryManager singleton. Listener
 * callbacks are posted to the UI thread, and each handler checks isShowing first, so a dialog that
 * is already dismissed is left alone. Success and failure both dismiss the dialog; failure also
 * shows a network error toast.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.cherisher.face.beauty.editor.R;
import com.prilaren.gp_delivery.assets.AssetsDeliveryManager;
import com.prilaren.gp_delivery.assets.AssetsType;

import app.billing.EventReporter;
import app.ui.binding.DialogDownloadModelBinding;
import app.util.ThreadUtils;
import app.toast.ToastUtils;

import java.util.Locale;

public class ModelDownloadDialog extends SafeDialog {
    public DialogDownloadModelBinding binding;
    /**
     * Becomes true on the first startDownload and is not reset in this class, so later confirm
     * taps are ignored for the life of this dialog.
     */
    public boolean downloading;

    public ModelDownloadDialog(Context context) {
        super(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DialogDownloadModelBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        binding.cancelButton.setOnClickListener(this::onCancelClick);
        binding.confirmText.setOnClickListener(this::onDownloadClick);
    }

    private void onCancelClick(View view) {
        dismiss();
    }

    private void onDownloadClick(View view) {
        startDownload();
    }

    public final void startDownload() {
        // Stops a second tap from registering a second listener or starting another download.
        if (downloading) {
            return;
        }
        AssetsDeliveryManager.DownloadListener listener = new AssetsDeliveryManager.DownloadListener() {
            @Override
            public void onSuccess() {
                // The handlers touch views, so they run on the UI thread whatever thread the
                // manager reports from.
                ThreadUtils.runOnUiThread(this::handleSuccess);
            }

            @Override
            public void onFailure() {
                ThreadUtils.runOnUiThread(this::handleFailure);
            }

            @SuppressLint("SetTextI18n")
            @Override
            public void onProgress(float progress) {
                ThreadUtils.runOnUiThread(() -> handleProgress(progress));
            }

            private void handleSuccess() {
                if (!isShowing()) {
                    return;
                }
                dismiss();
                EventReporter.reportModelDownloadSuccess();
            }

            private void handleFailure() {
                if (!isShowing()) {
                    return;
                }
                dismiss();
                ToastUtils.showText(getContext().getString(R.string.net_error));
            }

            private void handleProgress(float progress) {
                if (!isShowing()) {
                    return;
                }
                // The fraction is scaled and truncated, so 0.375 gives (int) 37.5 = 37 and the
                // text ends in "37 %".
                binding.confirmText.setText(getContext().getString(R.string.text_downloading_model) + String.format(Locale.getDefault(), "%d %%", (int) (progress * 100)));
            }
        };
        // Set before the manager call, so the flag is already true if a callback arrives at once.
        downloading = true;
        // Joining a running download keeps a single transfer and still delivers its progress to
        // this dialog.
        if (AssetsDeliveryManager.getInstance().isDownloading(AssetsType.AI_REMOVE)) {
            AssetsDeliveryManager.getInstance().addListener(AssetsType.AI_REMOVE, listener);
        } else {
            AssetsDeliveryManager.getInstance().startDownload(AssetsType.AI_REMOVE, listener);
        }
        EventReporter.reportModelDownloadStart();
    }

}
