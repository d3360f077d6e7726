/*
 * Fullscreen paid-content prompt with two modes chosen at construction. MODE_RATE shows only the
 * rate-for-paid text, while MODE_VIP also shows a title and an underlined unlock line carrying the
 * yearly subscription price. The layout is inflated and wired in the constructor, so the views
 * exist before show. In VIP mode, if VipManager's inventory is not loaded, a subs query runs and
 * its callback refreshes the price, unless the host activity is finishing or destroyed. Unlock and
 * later taps go through a 200 ms ClickThrottle check and are passed to an optional
 * VipActionListener; only the later action dismisses.
 */
package app.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;

import com.cherisher.face.beauty.editor.R;

import com.android.billingclient.api.BillingResult;
import app.billing.VipManager;
import app.ui.binding.PaidRateDialogBinding;
import app.util.ClickThrottle;

import java.util.List;
import java.util.Locale;

/**
 * 付费内容弹窗，MODE_VIP 模式下额外显示年度订阅价格
 */
public class VipUnlockDialog extends SafeDialog {

    public static final int MODE_RATE = 0;
    public static final int MODE_VIP = 1;

    /**
     * Fixed at construction. Any value other than MODE_VIP takes the MODE_RATE branch in
     * setupViews.
     */
    public final int type;
    public VipActionListener listener;
    public PaidRateDialogBinding binding;
    /**
     * Set only by create. A dialog built with the constructor keeps null here, so
     * isActivityInvalid returns true and price refreshes are skipped.
     */
    public Activity activity;

    public VipUnlockDialog(Context context, int mode) {
        super(context, R.style.Dialog_Fullscreen);
        this.type = mode;

        binding = PaidRateDialogBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        setupViews();
        setupClickListeners();
    }

    public static VipUnlockDialog create(Activity activity,
                                         int mode,
                                         VipActionListener listener) {
        VipUnlockDialog dialog = new VipUnlockDialog(activity, mode);
        dialog.listener = listener;
        dialog.activity = activity;
        return dialog;
    }

    public static VipUnlockDialog createDefault(Activity activity, VipActionListener listener) {
        return create(activity, MODE_RATE, listener);
    }


    public final void setupViews() {
        // 半透明背景，拦截点击
        binding.getRoot().setBackgroundColor(0x99000000);
        binding.getRoot().setOnClickListener(v -> {
        });

        if (type == MODE_VIP) {
            binding.tvUnlock.setVisibility(View.VISIBLE);
            binding.tvTitle.setVisibility(View.VISIBLE);

            // Shows whatever price is available now, even before the inventory has loaded.
            updatePriceText();

            // 价格未加载时先查询订阅信息，返回后刷新价格
            if (!VipManager.getInstance().inventoryLoaded) {
                // The callback refreshes the price line once the subscription query returns.
                VipManager.getInstance().querySubs("subs", VipManager.subSkus, (i, list) -> {
                    onPurchasesUpdated(i, list);
                });
            }

            binding.tvUnlock.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

            binding.tvContent.setText(getContext().getString(R.string.paid_content_free_vip_content));
        } else {
            binding.tvUnlock.setVisibility(View.GONE);
            binding.tvTitle.setVisibility(View.GONE);
            binding.tvContent.setText(getContext().getString(R.string.text_content_rate_for_paid_new));
        }
    }

    public final void updatePriceText() {
        final String originPrice = VipManager.getInstance().getDisplayPrice("com.cherisher.face.beauty.editor.year");
        // The price string is inserted into the unlock template using Locale.US.
        final String wholePrice = String.format(Locale.US, getContext().getString(R.string.paid_dialog_unlock), originPrice);

        binding.tvUnlock.setText(wholePrice);
    }


    private void onPurchasesUpdated(BillingResult billingResult, List purchases) {
        // The query can finish after the host activity has closed; the refresh is skipped in that
        // case.
        if (isActivityInvalid()) return;
        updatePriceText();
    }

    public final boolean isActivityInvalid() {
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    public final void setupClickListeners() {
        binding.ivClose.setOnClickListener(this::onCloseClick);
        binding.tvYes.setOnClickListener(this::onUnlockClick);
        // The underlined price line acts as the later action: it dismisses the dialog and calls
        // onLater.
        binding.tvUnlock.setOnClickListener(this::onLaterClick);
    }

    private void onCloseClick(View view) {
        dismiss();
    }

    private void onUnlockClick(View view) {
        // Taps that ClickThrottle rejects for a 200 ms interval are dropped.
        if (!ClickThrottle.isIntervalElapsed(200)) return;
        if (listener != null) {
            // Unlock does not dismiss; the listener decides what happens to the dialog.
            listener.onUnlock();
        }
    }

    private void onLaterClick(View view) {
        if (!ClickThrottle.isIntervalElapsed(200)) return;
        // Dismisses before notifying, so onLater runs with the dialog already closed.
        dismiss();
        if (listener != null) {
            listener.onLater();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Nothing more to do here, because the constructor already inflated and wired the views.
        super.onCreate(savedInstanceState);
    }

    /**
     * Callbacks for the two actions; both are optional because the click handlers check for null.
     */
    public interface VipActionListener {
        void onUnlock();

        void onLater();
    }
}
