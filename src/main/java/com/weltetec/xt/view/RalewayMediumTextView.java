/*
 * Text view that sets the shared Raleway medium typeface from FontManager after super construction
 * on every constructor path, replacing any typeface that XML attributes applied.
 */
package com.weltetec.xt.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import app.util.FontManager;

public class RalewayMediumTextView extends AppCompatTextView {

    public RalewayMediumTextView(Context context) {
        this(context, null);
    }

    public RalewayMediumTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RalewayMediumTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setTypeface(FontManager.getInstance().getRalewayMediumTypeface());
    }
}
