/*
 * Tab item that inflates view_res_tab2 through ViewInflater, holding an icon and a label.
 * Selecting it sets the selected state of both children and switches the label between the default
 * bold and normal typefaces. The label can be hidden, and an icon id of -1 hides the icon while
 * keeping its space.
 */
package com.weltetec.xt.view;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cherisher.face.beauty.editor.R;

import ui.inflate.ViewInflater;

public class ResTabView2 extends RelativeLayout {
    public ImageView iconView;
    public TextView textView;
    /**
     * Stored for reference; setHideText applies the visibility at once.
     */
    public boolean hideText;

    public ResTabView2(Context context) {
        this(context, null);
    }

    public ResTabView2(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ResTabView2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public final void initViews() {
        ViewInflater.inflate(getContext(), R.layout.view_res_tab2, this);
        iconView = findViewById(R.id.ivIcon);
        textView = findViewById(R.id.tvTab);
    }

    public void setText(String text) {
        // Null or empty text is ignored, so the previous label stays.
        if (!TextUtils.isEmpty(text) && textView != null) {
            textView.setText(text);
        }
    }

    public void setHideText(boolean hideText) {
        this.hideText = hideText;
        if (hideText) {
            // GONE frees the label's space, unlike setIcon's INVISIBLE.
            textView.setVisibility(GONE);
        } else {
            textView.setVisibility(VISIBLE);
        }
    }

    public void setIcon(int resId) {
        if (resId == -1) {
            iconView.setVisibility(INVISIBLE);
        } else {
            iconView.setImageResource(resId);
            iconView.setVisibility(VISIBLE);
        }
    }

    @Override
    public void setSelected(boolean selected) {
        // Skips the update when either child has not been found.
        if (iconView != null && textView != null) {
            iconView.setSelected(selected);
            textView.setSelected(selected);
            if (selected) {
                // defaultFromStyle uses the system default family, replacing any font set on the
                // label.
                textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            } else {
                textView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            }
        }
    }
}
