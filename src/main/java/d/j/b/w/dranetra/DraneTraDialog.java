/*
 * Shows a non-cancelable dialog in one of two layouts: a promo area with highlighted sale text and
 * a countdown or date range, or a regular panel with a highlighted phrase and a remaining count.
 * setUiBeforShow picks the layout through updateContent and wires four buttons; two open
 * DraneTraActivity and report onUpgrade, and two only dismiss and report onDismiss. While the
 * dialog is attached, refreshRunnable is handed to DraneTraHelper to recompute the count, and
 * onStop cancels the countdown timer.
 */
package d.j.b.w.dranetra;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.CountDownTimer;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.dranetra.DraneTraActivity;
import com.weltetec.xt.bean.DraneTraConfig;

import app.config.DraneTraConfigManager;
import app.util.ClickThrottle;
import app.util.DateUtils;
import app.util.RichText;
import app.dranetra.DraneTraHelper;
import app.prefs.DraneTraStore;
import app.ui.binding.DraneTraRemainingDialogBinding;
import d.j.b.w.dialogs.BaseDialog;

import java.util.Locale;

public class DraneTraDialog extends BaseDialog<DraneTraDialog> {
    public final Activity activity;
    /**
     * Created lazily by updateCountDown and nulled in onStop, so a later start builds a fresh
     * timer.
     */
    public CountDownTimer countDownTimer;
    public DraneTraRemainingDialogBinding binding;

    public DraneTraDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    public DraneTraListener listener;

    /**
     * Kept in a field so the same Runnable instance passed to runWhenReady can be removed again in
     * onDetachedFromWindow.
     */
    public final Runnable refreshRunnable = this::updateRewards;

    private void onCloseClicked(View view) {
        dismiss();
        if (listener != null) {
            listener.onDismiss();
        }
    }


    /**
     * Starts DraneTraActivity before dismissing and notifies the listener last; the listener is
     * optional in all four handlers.
     */
    private void onProClicked(View view) {
        // Taps are dropped unless ClickThrottle reports that its 300 ms interval has elapsed,
        // which keeps repeated taps from opening the activity twice.
        if (!ClickThrottle.isIntervalElapsed(300)) return;
        DraneTraActivity.start2(activity);

        dismiss();
        if (listener != null) {
            listener.onUpgrade();
        }
    }

    private void onLaterClicked(View view) {
        dismiss();
        if (listener != null) {
            listener.onDismiss();
        }
    }

    private void onUnlockClicked(View view) {
        if (!ClickThrottle.isIntervalElapsed(300)) return;
        DraneTraActivity.start2(activity);

        dismiss();
        if (listener != null) {
            listener.onUpgrade();
        }
    }

    @Override
    public View onCreateView() {
        binding = DraneTraRemainingDialogBinding.inflate(getLayoutInflater());
        return binding.getRoot();
    }

    @Override
    public void setUiBeforShow() {
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        updateContent();
        bindClickListeners();
    }

    public final void bindClickListeners() {
        binding.ivCancel.setOnClickListener(this::onCloseClicked);
        binding.tvConfirm.setOnClickListener(this::onProClicked);
        binding.ivRamadanCancel.setOnClickListener(this::onLaterClicked);
        binding.tvRamadanGet.setOnClickListener(this::onUnlockClicked);
    }

    public final void updateContent() {
        // Exactly one of the two areas is visible: the promo branch hides clPanel and ivIcon, and
        // the other branch hides clRamadanArea.
        if (DraneTraStore.isRamadanPromoVisible()) {
            binding.clPanel.setVisibility(View.GONE);
            binding.ivIcon.setVisibility(View.GONE);
            binding.clRamadanArea.setVisibility(View.VISIBLE);

            String content = getContext().getString(R.string.summer_sale_dialog_content);
            String flag1 = getContext().getString(R.string.summer_sale_dialog_content_flag1);
            String flag2 = getContext().getString(R.string.summer_sale_dialog_content_flag2);

            // RichText colours and bolds both flag phrases inside content.
            SpannableStringBuilder spannable =
                    new RichText(content)
                            .colorize("#FF6B00", flag1).bold(flag1)
                            .colorize("#FF6B00", flag2).bold(flag2)
                            .getSpannable();
            binding.tvRamadanContent.setText(spannable);

            // Only the promo branch drives the countdown; the regular branch fills the remaining
            // count instead.
            updateCountDown();
        } else {
            binding.clPanel.setVisibility(View.VISIBLE);
            binding.ivIcon.setVisibility(View.VISIBLE);
            binding.clRamadanArea.setVisibility(View.GONE);

            String content = getContext().getString(R.string.pro_pass_remaining_dialog_content);
            String flag = getContext().getString(R.string.pro_pass_remaining_dialog_content_flag);

            // Example: content "Get 3 days free" with flag "3 days" gives indexOfFlag 4 and
            // endIndexFlag 10, so both spans cover characters 4 to 9.
            int indexOfFlag = content.indexOf(flag);
            int endIndexFlag = indexOfFlag + flag.length();
            // If the localized content lacks the flag text, tvDraneTraContent keeps its layout
            // text.
            if (indexOfFlag >= 0) {
                SpannableStringBuilder spannable = new SpannableStringBuilder(content);
                spannable.setSpan(
                        new ForegroundColorSpan(Color.parseColor("#FF9641")),
                        indexOfFlag, endIndexFlag,
                        Spanned.SPAN_INCLUSIVE_INCLUSIVE
                );
                spannable.setSpan(
                        new StyleSpan(Typeface.BOLD),
                        indexOfFlag, endIndexFlag,
                        Spanned.SPAN_INCLUSIVE_INCLUSIVE
                );
                binding.tvContent.setText(spannable);
            }


            updateRewards();
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration here and removal in onDetachedFromWindow use the same store check.
        if (DraneTraStore.shouldShowDraneTra()) {
            DraneTraHelper.runWhenReady(refreshRunnable);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (DraneTraStore.shouldShowDraneTra()) {
            DraneTraHelper.removePendingCallback(refreshRunnable);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancelling here stops the once-a-second ticks from writing to the binding after the
        // dialog stops.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    public final void updateCountDown() {
        // An end within a day or a week shows a live countdown; otherwise a fixed start-to-end
        // date range is shown.
        if (DraneTraStore.isRamadanEndingWithinDay() || DraneTraStore.isRamadanEndingWithinWeek()) {
            if (countDownTimer == null) {
                // Integer.MAX_VALUE ms is about 24.8 days, so the timer in effect runs until
                // onStop cancels it; onTick reads fresh countdown text from the store each second.
                countDownTimer = new CountDownTimer(Integer.MAX_VALUE, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        String text = DraneTraStore.getRamadanCountdownText();
                        binding.tvRamadanCountDown.setText(text);
                    }

                    @Override
                    public void onFinish() {
                    }
                };
            }
            // Calling start() on a reused timer restarts it from the full duration.
            countDownTimer.start();
        } else {
            DraneTraConfig draneTraConfig = DraneTraConfigManager.getInstance().getDraneTraConfig();
            // With no config loaded, tvRamadanCountDown keeps its existing text.
            if (draneTraConfig == null) return;
            String start = DateUtils.formatTimestamp(draneTraConfig.getRamadanStartTime(), "yyyy.MM.dd");
            String end = DateUtils.formatTimestamp(draneTraConfig.getRamadanEndTime(), "yyyy.MM.dd");
            String text = String.format(Locale.US, getContext().getString(R.string.ramadan_dialog_activity_time), start, end);
            binding.tvRamadanCountDown.setText(text);
        }
    }

    public final void updateRewards() {
        // This can run from the DraneTraHelper callback after the activity is gone, so it returns
        // early then.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;

        // remaining is 1000000 minus the available downloads; for example, 250000 available gives
        // 750000.
        int totalTasks = 1000000;
        int availableDownloads = DraneTraStore.computeAvailableDownloads();
        int remaining = totalTasks - availableDownloads;

        // Locale.US keeps the number in ASCII digits so that indexOf can find
        // String.valueOf(remaining) in the formatted text.
        String formatted = String.format(Locale.US, getContext().getString(R.string.pro_pass_remaining_rewards), remaining);
        String text = String.valueOf(remaining);
        int indexOf = formatted.indexOf(text);
        int endIndexOf = indexOf + text.length();
        // If the template renders the number differently, for example with grouping separators, no
        // match is found and the text is shown without styling; otherwise only the first
        // occurrence of the digits is coloured.
        if (indexOf >= 0) {
            SpannableStringBuilder spannable = new SpannableStringBuilder(formatted);
            spannable.setSpan(
                    new ForegroundColorSpan(Color.parseColor("#FF9641")),
                    indexOf, endIndexOf,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
            );
            binding.tvRemaining.setText(spannable);
        } else {
            binding.tvRemaining.setText(formatted);
        }
    }

    public void setListener(DraneTraListener l) {
        this.listener = l;
    }

    public interface DraneTraListener {
        void onUpgrade();

        void onDismiss();
    }
}
