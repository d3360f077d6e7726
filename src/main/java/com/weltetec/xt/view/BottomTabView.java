/*
 * A bottom-bar tab inflated from view_bottom_tab, made of a text label, a selection indicator and
 * an optional new-tag badge. setSelected shows the indicator, bolds the text and passes the
 * selected state to the label, so a ColorStateList given through setTextColor can change its
 * color. measureTab and getTextMeasuredWidth let a caller size tabs by their label: measure first,
 * then read the width.
 */
package com.weltetec.xt.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.cherisher.face.beauty.editor.R;

import ui.inflate.ViewInflater;

public class BottomTabView extends RelativeLayout {
    public TextView tabText;
    public View selectedView;
    public ImageView newTagView;

    public ConstraintLayout rootLayout;

    public BottomTabView(Context context) {
        this(context, null);
    }

    public BottomTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public final void initViews() {
        ViewInflater.inflate(getContext(), R.layout.view_bottom_tab, this);
        rootLayout = findViewById(R.id.rootView);
        tabText = findViewById(R.id.tvTab);
        selectedView = findViewById(R.id.selectedView);
        newTagView = findViewById(R.id.ivNewTag);
    }

    /**
     * Measures only the label, not the whole tab; until this or a layout pass runs,
     * getTextMeasuredWidth returns 0.
     */
    public void measureTab(int widthMeasureSpec, int heightMeasureSpec) {
        tabText.measure(widthMeasureSpec, heightMeasureSpec);
    }


    public void setNewTagVisible(boolean flag) {
        if (newTagView == null) {
            return;
        }

        if (flag) {
            newTagView.setVisibility(VISIBLE);
        } else {
            newTagView.setVisibility(GONE);
        }
    }

    public int getTextMeasuredWidth() {
        return tabText.getMeasuredWidth();
    }

    @Override
    public void setSelected(boolean selected) {
        // Both views come from the inflated layout; if either is missing, this call changes
        // nothing.
        if (selectedView == null || tabText == null) {
            return;
        }

        // INVISIBLE keeps the indicator's space, so the label does not move when the selection
        // changes.
        selectedView.setVisibility(selected ? VISIBLE : INVISIBLE);

        tabText.setSelected(selected);
        if (selected) {
            tabText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        } else {
            tabText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        }
    }

    public void setText(String text) {
        // Null or empty text is ignored and the previous label stays.
        if (!TextUtils.isEmpty(text)) {
            if (tabText != null) {
                tabText.setText(text);
            }
        }
    }

    public void setTextAlpha(float alpha) {
        tabText.setAlpha(alpha);
    }

    public void setTextColor(ColorStateList colorStateList) {
        if (tabText != null) {
            tabText.setTextColor(colorStateList);
        }
    }

    public void setViewWidth(int width) {
        // The root's existing params are changed in place and set again so the new width triggers
        // a layout.
        rootLayout.getLayoutParams().width = width;
        rootLayout.setLayoutParams(rootLayout.getLayoutParams());
    }
}
