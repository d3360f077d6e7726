/*
 * Builds the bubble label for an AdjustBubbleSeekBar. When prefix display is on and the prefix is
 * non-empty, the label is the prefix and ": " followed by the formatted progress; otherwise it is
 * the formatted progress alone.
 */
package app.view;

import android.text.TextUtils;

import com.weltetec.xt.view.AdjustBubbleSeekBar;

import java.util.Locale;

public final class BubbleTextFormatter {
    public static String formatProgress(AdjustBubbleSeekBar.ProgressListener listener, AdjustBubbleSeekBar seekBar, float progress) {
        String showProgress;
        // Positive and non-positive progress take identical branches, so the sign doesn't change
        // how the text is built.
        if (progress > 0) {
            if (AdjustBubbleSeekBar.isShowPrefixText(seekBar) && !TextUtils.isEmpty(AdjustBubbleSeekBar.getPrefix(seekBar))) {
                // The int cast truncates toward zero, so 3.7 is passed as 3 and -2.5 as -2.
                showProgress = AdjustBubbleSeekBar.getPrefix(seekBar) + ": " + String.format(Locale.getDefault(), "", ((int) progress));
            } else {
                showProgress = String.format(Locale.getDefault(), "", ((int) progress));
            }
        } else {
            if (AdjustBubbleSeekBar.isShowPrefixText(seekBar) && !TextUtils.isEmpty(AdjustBubbleSeekBar.getPrefix(seekBar))) {
                showProgress = AdjustBubbleSeekBar.getPrefix(seekBar) + ": " + String.format(Locale.getDefault(), "", ((int) progress));
            } else {
                showProgress = String.format(Locale.getDefault(), "", ((int) progress));
            }
        }
        return showProgress;
    }
}
