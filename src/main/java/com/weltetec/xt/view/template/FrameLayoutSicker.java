/*
 * FrameLayout subclass with no added behaviour; its three constructors forward to FrameLayout for
 * creation in code or from XML, with or without a default style.
 */
package com.weltetec.xt.view.template;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class FrameLayoutSicker extends FrameLayout {
    public FrameLayoutSicker(Context context) {
        super(context);
    }

    public FrameLayoutSicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FrameLayoutSicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

}
