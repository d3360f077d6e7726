/*
 * Tab item that inflates view_res_tab into itself and offers setters for its text, icon,
 * background and selected marker. setSelected passes the state to the text and icon so their
 * state-based resources can switch, and it shows or hides the marker. The text size read at
 * inflation is the base for setTextScale.
 */
package com.weltetec.xt.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import com.cherisher.face.beauty.editor.R;

public class ResTabView extends RelativeLayout {
    public TextView textView;
    public ImageView iconView;
    public ImageView newView;
    public ImageView selectedView;
    public View bgView;
    /**
     * Pixel size from the layout at inflation; every scale is applied to this base, so repeated
     * calls don't compound.
     */
    public float textSize;

    public ResTabView(Context context) {
        this(context, null);
    }

    public ResTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public final void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_res_tab, this);
        bgView = findViewById(R.id.bgView);
        textView = findViewById(R.id.tv_text);
        iconView = findViewById(R.id.iv_icon);
        newView = findViewById(R.id.iv_new);
        selectedView = findViewById(R.id.iv_selected);
        textSize = textView.getTextSize();
    }

    public void setTextScale(float scale) {
        if (textView == null) {
            return;
        }
        // With a base of 30px and a scale of 1.2, the size becomes 36px; it is set in pixels so it
        // is not scaled again as sp.
        float scaledTextSize = textSize * scale;
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaledTextSize);
    }

    public void setTabText(String text, boolean light) {
        if (TextUtils.isEmpty(text)) {
            // INVISIBLE keeps the text's layout space; the color and text are left unchanged.
            textView.setVisibility(View.INVISIBLE);
        } else {
            textView.setVisibility(View.VISIBLE);
            // light selects a fixed text color list; otherwise a selector whose color follows the
            // selected state set in setSelected.
            ColorStateList colorStateList = AppCompatResources.getColorStateList(getContext(), light ? R.color.xt_color_tab_text_light : (R.color.xt_selector_text_tab_color));
            textView.setTextColor(colorStateList);
            textView.setText(text);
        }
    }

    public void setTextDrawablePadding(int dp) {
        textView.setCompoundDrawablePadding(dp);
    }

    public void setSelectedVisible(boolean visible) {
        selectedView.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setBgViewResId(int resId) {
        bgView.setBackgroundResource(resId);
    }

    public void setSelectViewResId(int resId) {
        selectedView.setBackgroundResource(resId);
    }

    public void setBgViewBgColor(int bgColor) {
        bgView.setBackgroundColor(bgColor);
    }

    public void setIcon(int resId) {
        // -1 hides the icon but keeps its space.
        if (resId == -1) {
            iconView.setVisibility(INVISIBLE);
        } else {
            iconView.setImageResource(resId);
            iconView.setVisibility(VISIBLE);
        }
    }

    @Override
    public void setSelected(boolean selected) {
        // Selection is passed only to the text, icon and marker; this layout's own selected flag
        // stays as it was.
        textView.setSelected(selected);
        iconView.setSelected(selected);
        setSelectedVisible(selected);
    }
}
