/*
 * Offers an in-app purchase that removes ads and shows its display price on the confirm button.
 * Close and the underlined next-time link only dismiss. Confirm starts the purchase. The result
 * callback moves to the UI thread and checks that the activity is alive. On success it toasts,
 * dismisses and posts a VipChangeEvent. On failure it toasts and the dialog stays open.
 */
package app.dialog;

import android.app.Activity;
import android.graphics.Paint;
import android.view.View;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.event.VipChangeEvent;
import com.weltetec.xt.event.VipEventBus;

import app.billing.VipManager;
import app.util.ThreadUtils;
import app.toast.ToastUtils;
import app.ui.binding.RemoveAdDialogBinding;

public class RemoveAdDialog extends SafeDialog {

    public RemoveAdDialogBinding binding;
    public final Activity activity;

    public final void bindListeners() {
        binding.ivCancel.setOnClickListener(this::onCloseClick);
        binding.tvNextTime.setOnClickListener(this::onCancelClick);
        binding.tvConfirm.setOnClickListener(this::onRemoveAdClick);
    }

    public final void setupViews() {
        binding.tvNextTime.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        // The price text comes from VipManager for the same product id that onRemoveAdClick
        // purchases, so the two strings must match.
        String price = VipManager.getInstance().getDisplayPrice("com.cherisher.face.beauty.editor.removead");
        binding.tvConfirm.setText(price);
    }

    private void onCloseClick(View view) {
        dismiss();
    }

    private void onCancelClick(View view) {
        dismiss();
    }

    private void onRemoveAdClick(View view) {
        VipManager.getInstance().purchaseInApp(activity, "com.cherisher.face.beauty.editor.removead", new VipManager.PurchaseCallback() {
            private void onPaymentResult(boolean success) {
                // Results arriving after the activity is finishing or destroyed are dropped, so no
                // toast or dismiss runs against a gone screen.
                if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                if (success) {
                    ToastUtils.showText(getContext().getString(R.string.pay_success));
                    dismiss();
                    // Posted only on success, after the dialog is dismissed.
                    VipEventBus.get().post(new VipChangeEvent());
                } else {
                    ToastUtils.showText(getContext().getString(R.string.pay_fail_when_failed));
                }
            }

            @Override
            public void onPurchaseCancel() {
                // Unlike onPurchaseResult, this runs on the calling thread, with no hop to the UI thread
                // and no activity check.
                ToastUtils.showText(getContext().getString(R.string.pay_fail_when_cancel));
            }

            @Override
            public void onPurchaseResult(boolean success, String msg) {
                ThreadUtils.runOnUi(() -> onPaymentResult(success));
            }
        });
    }

    public RemoveAdDialog(Activity activity) {
        super(activity);
        // Views are inflated and bound in the constructor rather than in onCreate, so the price
        // and click listeners are set as soon as the dialog object exists.
        binding = RemoveAdDialogBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        this.activity = activity;
        setupViews();
        bindListeners();
    }
}
