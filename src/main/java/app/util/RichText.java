/*
 * Wraps a string in a SpannableStringBuilder and styles the first occurrence of a given keyword,
 * either bold or in a colour parsed from a hex string. Each call returns this for chaining.
 */
package app.util;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Pair;

public class RichText {
    public final SpannableStringBuilder spannable;
    public final String text;

    /**
     * A null source raises an assertion, then falls back to empty text so the object stays usable.
     */
    public RichText(String source) {
        if (source == null) {
            Assertions.assertTrueWithMessage(false, "???");
            source = "";
        }
        text = source;
        spannable = new SpannableStringBuilder(source);
    }

    public SpannableStringBuilder getSpannable() {
        return spannable;
    }

    /**
     * The range is searched again on each call, so different keywords can be styled on the same
     * text. An absent keyword leaves the text unchanged.
     */
    public RichText bold(String keyword) {
        Pair<Integer, Integer> range = findRange(keyword);
        if (range != null) {
            spannable.setSpan(
                    new StyleSpan(Typeface.BOLD),
                    range.first,
                    range.second,
                    Spanned.SPAN_EXCLUSIVE_INCLUSIVE
            );
        }
        return this;
    }

    /**
     * Color.parseColor throws IllegalArgumentException for an unparseable string such as "#12".
     * The catch logs and asserts, leaving the text unstyled instead of breaking the chain.
     */
    public RichText colorize(String colorHex, String keyword) {
        Pair<Integer, Integer> range = findRange(keyword);
        if (range != null) {
            try {
                spannable.setSpan(
                        new ForegroundColorSpan(Color.parseColor(colorHex)),
                        range.first,
                        range.second,
                        Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            } catch (Exception e) {
                e.printStackTrace();
                Assertions.assertTrueWithMessage(false, "???");
            }
        }
        return this;
    }

    /**
     * Returns the half-open range of the first match: "pay 10 now" with "10" gives (4, 6). An
     * empty or null keyword asserts and yields null, the same as a missing keyword.
     */
    public final Pair<Integer, Integer> findRange(String keyword) {
        if (TextUtils.isEmpty(keyword)) {
            Assertions.assertTrueWithMessage(false, "???");
            return null;
        }
        int start = text.indexOf(keyword);
        // keyword not contained in text
        if (start < 0) {
            return null;
        }
        int end = start + keyword.length();
        return new Pair<>(start, end);
    }
}
