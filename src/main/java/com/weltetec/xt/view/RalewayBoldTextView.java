/*
 * Text view that sets the shared Raleway bold typeface from FontManager after super construction
 * on every constructor path, replacing any typeface that XML attributes applied.
 */
package com.weltetec.xt.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import app.util.FontManager;

public class RalewayBoldTextView extends AppCompatTextView {

    public RalewayBoldTextView(Context context) {
        this(context, null);
    }

    public RalewayBoldTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RalewayBoldTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setTypeface(FontManager.getInstance().getRalewayBoldTypeface());
    }

}
