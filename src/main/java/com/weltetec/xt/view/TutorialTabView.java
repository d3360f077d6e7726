/*
 * A tutorial tab with an inflated text label and a selection marker icon. Selecting it shows the
 * marker and marks the label selected, and the label size can be scaled relative to the size it
 * had right after inflation.
 */
package com.weltetec.xt.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cherisher.face.beauty.editor.R;

public class TutorialTabView extends RelativeLayout {
    public TextView textView;
    public ImageView selectedIconView;
    public float defaultTextSize;

    public TutorialTabView(Context context) {
        this(context, null);
    }

    public TutorialTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public final void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_tutorial_tab, this);
        textView = findViewById(R.id.tv_text);
        selectedIconView = findViewById(R.id.iv_selected);
        defaultTextSize = textView.getTextSize();
    }

    public void setTextScale(float scale) {
        if (null == textView) {
            return;
        }
        // Scaling always starts from defaultTextSize in pixels, so calls do not compound: 40 px at
        // scale 1.2 gives 48 px, and scale 1 restores it.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize * scale);
    }

    @Override
    public void setSelected(boolean selected) {
        textView.setSelected(selected);
        selectedIconView.setVisibility(selected ? VISIBLE : GONE);
    }

    public void setText(String text) {
        // Empty or null text hides the label with INVISIBLE, keeping its space and leaving the
        // previous text set.
        if (TextUtils.isEmpty(text)) {
            textView.setVisibility(INVISIBLE);
        } else {
            textView.setVisibility(VISIBLE);
            textView.setText(text);
        }
    }

    public void setTextDrawablePadding(int padding) {
        textView.setCompoundDrawablePadding(padding);
    }
}
