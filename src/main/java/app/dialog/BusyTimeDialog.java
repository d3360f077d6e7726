/*
 * Shows how long a five-minute cool-down has left, counted from a timestamp stored under
 * KEY_BUSY_TIME, and closes itself once the time runs out. A CountDownTimer created on attach
 * calls updateBusyText every second while isBusy holds, then dismisses and cancels itself.
 * Detaching also cancels it.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.SpannableStringBuilder;
import android.view.View;

import com.cherisher.face.beauty.editor.R;

import app.util.RangeSpanBuilder;
import app.prefs.TemporaryStore;
import app.ui.binding.DialogAiFilterBusyBinding;

import java.util.Locale;

public class BusyTimeDialog extends SafeDialog {

    public CountDownTimer countDownTimer;
    public DialogAiFilterBusyBinding binding;

    public final void refresh() {
        updateBusyText();
    }

    public final void bindListeners() {
        binding.confirmText.setOnClickListener(this::onCloseClick);
    }

    public final void cancelTimer() {
        CountDownTimer countDownTimer = this.countDownTimer;
        if (countDownTimer != null) {
            countDownTimer.cancel();
            this.countDownTimer = null;
        }
    }

    public final void updateBusyText() {
        String remainTimeText = formatRemainingTime();
        String text = String.format(Locale.US, getContext().getString(R.string.ai_filter_busy_content), remainTimeText);
        // The remaining-time substring is passed to RangeSpanBuilder together with the full text,
        // and the result is colored and bolded before display.
        SpannableStringBuilder spannable = new RangeSpanBuilder(text, remainTimeText)
                .colorize(0xFFFF9641)
                .bold()
                .getSpannable();
        binding.contentText.setText(spannable);
    }

    public static boolean isBusy() {
        // Busy while the stored time plus 300000 ms is later than now. A missing value reads as 0,
        // whose five-minute window has long passed.
        long busyTime = TemporaryStore.readLong("KEY_BUSY_TIME", 0L) + 300000L; // 5min
        return busyTime > System.currentTimeMillis();
    }

    /**
     * Splits the remaining milliseconds into whole minutes and zero-padded seconds. For example,
     * 125400 ms gives 125 s, shown as 2 and 05. Zero or negative time gives 0 and 00.
     */
    public final String formatRemainingTime() {
        long busyTime = TemporaryStore.readLong("KEY_BUSY_TIME", 0L) + 300000L; // 5min
        long remainingTime = busyTime - System.currentTimeMillis();
        if (remainingTime <= 0L) {
            return String.format(Locale.US, getContext().getString(R.string.ai_filter_busy_time), "0", "00");
        } else {
            long remainingSeconds = remainingTime / 1000L;
            long seconds = remainingSeconds % 60L;
            String second = String.valueOf(seconds);
            String minutes = String.valueOf(remainingSeconds / 60L);

            if (seconds < 10L) {
                second = "0" + seconds;
            }

            return String.format(Locale.US, getContext().getString(R.string.ai_filter_busy_time), minutes, second);
        }
    }

    private void onCloseClick(View view) {
        dismiss();
    }

    public BusyTimeDialog(Context context) {
        super(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DialogAiFilterBusyBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        refresh();
        bindListeners();
    }

    @Override
    public void onAttachedToWindow() {
        // Integer.MAX_VALUE ms (about 24.8 days) works as an effectively endless run, so the empty
        // onFinish is not expected to matter. The stop comes from onTick once isBusy turns false.
        countDownTimer = new CountDownTimer(Integer.MAX_VALUE, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (isBusy()) {
                    updateBusyText();
                } else {
                    dismiss();
                    cancelTimer();
                }
            }

            @Override
            public void onFinish() {
            }
        };
        countDownTimer.start();
    }

    @Override
    public void onDetachedFromWindow() {
        // Stops ticks once the dialog leaves the window, so no text updates or dismiss calls reach
        // it afterwards.
        cancelTimer();
    }
}
