/*
 * A panel menu item that inflates a layout holding an icon, a label, a pro dot and a pro icon, and
 * exposes setters for each of them. At build time it shrinks the label text on screens whose ratio
 * is below a base value and hides or shows the label from showText. A touch-down is only accepted
 * inside a box around the icon and label, with a 20dp margin. That box is computed lazily on the
 * first touch and then cached in touchRect.
 */
package com.weltetec.xt.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.cherisher.face.beauty.editor.R;

import app.util.ScreenUtils;
import ui.inflate.ViewInflater;

public class PanelMenuView extends ConstraintLayout {

    public ImageView topIcon;
    public TextView text;
    public ImageView proDot;
    public ImageView proIcon;
    public boolean showText = true;

    /**
     * Delegates with null attrs. The flag is only applied after the inflate chain sets
     * this.showText, which overrides the field initializer before initView runs.
     */
    public PanelMenuView(Context context, boolean showText) {
        this(context,null, showText);
    }

    public PanelMenuView(Context context, AttributeSet attrs) {
        this(context, attrs, true);
    }

    public PanelMenuView(Context context, AttributeSet attrs, boolean showText) {
        super(context, attrs);
        this.showText = showText;
        initView(context);
    }

    /**
     * Stays cached once built and is not refreshed when the layout changes. Setting it back to
     * null makes the next touch-down rebuild it from the current child bounds.
     */
    public RectF touchRect;

    /**
     * Grows the icon bounds by 20dp on every side, extends the box down to the label's bottom, and
     * clamps it to the view's size. It reads child positions, so it only gives a useful box after
     * layout.
     */
    private RectF getTouchRect() {
        if (touchRect == null) {
            touchRect = new RectF();
            int size = ScreenUtils.dpToPx(20.0f);
            touchRect.left = Math.max(0, topIcon.getLeft() - size);
            touchRect.top = Math.max(0, topIcon.getTop() - size);
            touchRect.right = Math.min(topIcon.getRight() + size, getWidth());
            touchRect.bottom = Math.min(text.getBottom() + size, getHeight());
        }
        return touchRect;
    }

    /**
     * Scales the current pixel size by ratio/base when the screen ratio is below 2.4545455, and
     * leaves it unchanged otherwise. Example: ratio 2.0 gives 2.0/2.4545455 ≈ 0.815, so 14px
     * becomes about 11.4px.
     */
    private void setTextSize(TextView textView) {
        float transRatio = 1.0f;
        float ratio = ScreenUtils.getScreenRatio();
        float base = 2.4545455f;
        if (ratio < base) {
            transRatio = ratio / base;
        }

        float textSize = textView.getTextSize();
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * transRatio);
    }

    public final void initView(Context context) {
        // All four child lookups depend on this inflate adding view_panel_menu's children to this
        // layout.
        ViewInflater.inflate(getContext(), R.layout.view_panel_menu, this);
        topIcon = findViewById(R.id.iv_top_icon);
        text = findViewById(R.id.tv_text);
        proDot = findViewById(R.id.iv_pro_dot);
        proIcon = findViewById(R.id.iv_pro);

        setTextSize(text);

        updateTextVisibility();
        setBackgroundColor(Color.TRANSPARENT);
    }

    public void setProDotVisible(boolean visible) {
        proDot.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    public void setProIconVisible(boolean visible) {
        proIcon.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    /**
     * GONE removes the label from layout entirely. The pro dot is then lifted 2dp, but this offset
     * is not undone when the label is shown again.
     */
    public final void updateTextVisibility() {
        text.setVisibility(showText ? VISIBLE : GONE);
        if (!showText) {
            proDot.setTranslationY(ScreenUtils.dpToPx(-2.0f));
        }
    }

    public ImageView getTopIv() {
        return topIcon;
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Pulls a pro dot that was laid out past the left edge back to x = 0.
        if (proDot.getX() < 0) {
            proDot.setX(0);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the down event is filtered. Returning false there means Android sends the rest of
        // that gesture elsewhere.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            if (!getTouchRect().contains(event.getX(), event.getY())) {
                return false;
            }
        }
        return super.onTouchEvent(event);
    }

    public void setDrawable(int resId) {
        if (topIcon != null) {
            topIcon.setImageResource(resId);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        topIcon.setEnabled(enabled);
        text.setEnabled(enabled);
    }

    public void setShowText(boolean showText) {
        this.showText = showText;
        updateTextVisibility();
    }

    public void setText(String str) {
        if (text != null) {
            text.setText(str);
        }
    }

    public void setTextColor(ColorStateList colorStateList) {
        if (text != null) {
            text.setTextColor(colorStateList);
        }
    }

    /**
     * Moves the label and pro dot together, replacing any earlier translation, including the -2dp
     * one.
     */
    public void setTextTransY(float dis) {
        if (text != null) {
            text.setTranslationY(dis);
        }
        if (proDot != null) {
            proDot.setTranslationY(dis);
        }
    }
}
