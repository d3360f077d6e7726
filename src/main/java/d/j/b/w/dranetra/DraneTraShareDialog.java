/*
 * Shows a share prompt in one of two layouts, chosen by whether the promo is visible, and shares a
 * store link with localized text. onCreate inflates the binding, sets the content view, fills the
 * layout through updateContent and then wires six buttons. Two of those buttons call shareApp,
 * which throttles taps, reports a click event, builds the message and dismisses after a successful
 * share.
 */
package d.j.b.w.dranetra;

import android.app.Activity;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.View;

import com.cherisher.face.beauty.editor.R;

import app.billing.EventReporter;
import app.util.ClickThrottle;
import app.util.RichText;
import app.prefs.DraneTraStore;
import app.ui.binding.DraneTraShareDialogBinding;
import app.dialog.SafeDialog;
import app.share.ShareHelper;

public class DraneTraShareDialog extends SafeDialog {
    public final Activity activity;
    public DraneTraShareDialogBinding binding;

    public DraneTraShareDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    private void onShareClicked(View view) {
        shareApp();
    }

    private void onCloseClicked(View view) {
        dismiss();
    }

    private void onCancelClicked(View view) {
        dismiss();
    }

    private void onShareButtonClicked(View view) {
        shareApp();
    }

    private void onNotNowClicked(View view) {
        dismiss();
    }

    private void onSkipClicked(View view) {
        dismiss();
    }

    /**
     * tvConfirm and tvRamadanGet both share. The other four buttons only dismiss.
     */
    public final void bindClickListeners() {
        binding.tvConfirm.setOnClickListener(this::onShareClicked);
        binding.tvChoose.setOnClickListener(this::onCloseClicked);
        binding.ivCancel.setOnClickListener(this::onCancelClicked);
        binding.tvRamadanGet.setOnClickListener(this::onShareButtonClicked);
        binding.ivRamadanCancel.setOnClickListener(this::onNotNowClicked);
        binding.tvRamadanNext.setOnClickListener(this::onSkipClicked);
    }

    public final void updateContent() {
        // The shown event is reported on every updateContent call, and onCreate makes one such
        // call per creation.
        EventReporter.reportShareDialogShown();

        // The promo layout hides the regular container and icon; the other branch does the reverse
        // and underlines tvChoose instead of tvRamadanNext.
        if (DraneTraStore.isRamadanPromoVisible()) {
            binding.clDialogContainer.setVisibility(View.GONE);
            binding.ivIcon.setVisibility(View.GONE);
            binding.clRamadanArea.setVisibility(View.VISIBLE);
            binding.tvRamadanNext.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

            String content = getContext().getString(R.string.summer_sale_share_dialog_content);
            String flag1 = getContext().getString(R.string.summer_sale_share_dialog_content_flag1);
            String flag2 = getContext().getString(R.string.summer_sale_share_dialog_content_flag2);

            SpannableStringBuilder spannable = new RichText(content)
                    .colorize("#FF6B00", flag1).bold(flag1)
                    .colorize("#FF6B00", flag2).bold(flag2)
                    .getSpannable();
            binding.tvRamadanContent.setText(spannable);
        } else {
            binding.clDialogContainer.setVisibility(View.VISIBLE);
            binding.ivIcon.setVisibility(View.VISIBLE);
            binding.clRamadanArea.setVisibility(View.GONE);
            binding.tvChoose.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The binding must be inflated and set as content before updateContent and
        // bindClickListeners run, because both read it.
        binding = DraneTraShareDialogBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        updateContent();
        bindClickListeners();
    }

    public final void shareApp() {
        // Taps inside ClickThrottle's 300 ms interval are ignored, so repeated taps on either
        // share button are dropped.
        if (!ClickThrottle.isIntervalElapsed(300)) return;
        EventReporter.reportShareClicked();

        final String SHARE_URL =
                "https://play.google.com/store/apps/details?id=com.example.app&utm_source=share";
        // The link is appended directly to the localized text with no separator; while the promo
        // is visible, the sale text replaces the default prefix.
        String shareContent = getContext().getString(R.string.pro_pass_share_content) + SHARE_URL;
        if (DraneTraStore.isRamadanPromoVisible()) {
            shareContent = getContext().getString(R.string.summer_sale_share_content) + SHARE_URL;
        }
        // The dialog dismisses only after shareHelper.shareApp returns; if construction or sharing
        // throws, the error is logged and the dialog stays open.
        try {
            ShareHelper shareHelper = new ShareHelper(activity, shareContent);
            shareHelper.shareApp();
            dismiss();
        } catch (Exception e) {
            Log.e("DraneTraShareDialog", "onClickShare: ", e);
        }
    }
}
