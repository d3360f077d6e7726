/*
 * Inflates view_optional_menu into this ConstraintLayout and exposes its two corner icons, its
 * text and its divider through setters. setSelected shows the divider and both icons when
 * selected, and hides the divider and the right icon otherwise. showText decides whether the text
 * is VISIBLE or GONE. The text size is scaled down once, at inflation, on screens whose ratio is
 * below a fixed base.
 */
package com.weltetec.xt.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.cherisher.face.beauty.editor.R;

import app.util.ScreenUtils;

/**
 * 选项菜单View
 * 非选中状态时隐藏右上角图标与分隔线
 * 选中状态时左上角图标、右上角图标与分隔线都显示
 */
public class OptionalMenuView extends ConstraintLayout {
    public ImageView leftIcon;
    public ImageView rightIcon;
    public TextView textView;
    public View dividerView;

    public boolean showText = true;

    public OptionalMenuView(Context context, AttributeSet attrs) {
        // The two-argument constructor, which layout inflation uses, always shows the text.
        this(context, attrs, true);
    }

    public OptionalMenuView(Context context, AttributeSet attrs, boolean showText) {
        super(context, attrs);
        // showText must be set before initView, which applies it right after inflation.
        this.showText = showText;
        initView(context);
    }

    /**
     * 适配低屏幕宽高比机型，缩小文本显示
     */
    private void setTextSize(TextView textView) {
        float ratio = ScreenUtils.getScreenRatio();
        // E.g. ratio 2.0 with 36 px text gives 36 × 2.0 / 2.4545455 ≈ 29.3 px; at or above the
        // base ratio the size is unchanged.
        float baseRatio = 2.4545455f;
        float textSize = textView.getTextSize();
        float resultSize = ratio < baseRatio ? textSize * (ratio / baseRatio) : textSize;
        // getTextSize returns px, so the unit is given as px; the default sp unit would scale the
        // value again.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resultSize);
    }

    public final void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_optional_menu, this);
        leftIcon = findViewById(R.id.iv_top_icon_left);
        rightIcon = findViewById(R.id.iv_top_icon_right);
        textView = findViewById(R.id.tv_text);
        dividerView = findViewById(R.id.view_divider);
        setTextSize(textView);
        updateTextVisibility();
    }

    public void setTopLeftDrawable(int resId) {
        leftIcon.setImageResource(resId);
    }

    public void setTopRightDrawable(int resId) {
        rightIcon.setImageResource(resId);
    }

    public void setLeftSelected(boolean sel) {
        leftIcon.setSelected(sel);
    }

    public void setRightSelected(boolean sel) {
        rightIcon.setSelected(sel);
    }

    public final void updateTextVisibility() {
        textView.setVisibility(showText ? VISIBLE : GONE);
    }

    @Override
    public void setSelected(boolean selected) {
        // Does not call super, so the layout's own selected state is left unchanged; the left icon
        // is shown on selection but never hidden here.
        if (selected) {
            dividerView.setVisibility(View.VISIBLE);
            leftIcon.setVisibility(View.VISIBLE);
            rightIcon.setVisibility(View.VISIBLE);
        } else {
            dividerView.setVisibility(View.GONE);
            rightIcon.setVisibility(View.GONE);
        }
    }

    public void setShowText(boolean showText) {
        this.showText = showText;
        updateTextVisibility();
    }

    public void setText(String text) {
        if (textView != null) {
            textView.setText(text);
        }
    }

    public void setTextTransY(float y) {
        if (textView != null) {
            textView.setTranslationY(y);
        }
    }
}
