/*
 * Finds the first occurrence of one keyword in a text once, then applies bold or colour spans to
 * that range, returning itself so calls can be chained.
 */
package app.util;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

public class RangeSpanBuilder {
    public final SpannableStringBuilder spannable;
    public final int start;
    public final int end;

    /**
     * Null text becomes empty. For the text "Hello world" and the keyword "world", start is 6 and
     * end is 11, and every later span uses that fixed range.
     */
    public RangeSpanBuilder(String text, String keyword) {
        text = TextUtils.isEmpty(text) ? "" : text;
        keyword = TextUtils.isEmpty(keyword) ? "" : keyword;
        this.start = text.indexOf(keyword);
        this.end = start + keyword.length();
        spannable = new SpannableStringBuilder(text);
    }

    public SpannableStringBuilder getSpannable() {
        return spannable;
    }

    /**
     * indexOf gives -1 when the keyword is absent, so every styling call is skipped.
     */
    public final boolean hasRange() {
        return start >= 0;
    }

    public RangeSpanBuilder bold() {
        if (hasRange()) {
            // EXCLUSIVE_INCLUSIVE lets text inserted later at the range end grow the span, while
            // text inserted at its start does not.
            spannable.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        }
        return this;
    }

    public RangeSpanBuilder colorize(int color) {
        if (hasRange()) {
            spannable.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        }
        return this;
    }

}
