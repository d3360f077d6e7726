/*
 * Builds a menu item from an inflated layout: a top icon with a label below it, plus an optional
 * edit dot, pro badge, selection marker, side dots, arrow, new tag and spinning download icon.
 * Three constructor flags choose the mode. showText controls the label. hideIcon switches to a
 * text-only layout with the label centered and the new tag pinned to its corner. keepNewTagSpace
 * makes a hidden new tag INVISIBLE rather than GONE. A gesture is accepted only if it starts
 * inside a cached, padded rectangle around the icon or label.
 */
package com.weltetec.xt.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.cherisher.face.beauty.editor.R;
import app.util.ScreenUtils;

import ui.inflate.ViewInflater;

@SuppressLint("NonConstantResourceId")
public class MenuView extends FrameLayout {
    public boolean showText = true;
    public boolean hideIcon = false;
    public boolean keepNewTagSpace = false;
    public ImageView topIcon;
    public TextView textView;
    public ImageView editDot;
    public ImageView proIcon;
    public View selectedView;
    public View leftDotView;
    public View rightDotView;
    public ImageView arrowIcon;
    public ImageView newTagIcon;
    public ImageView downloadIcon;

    /**
     * Built lazily on the first touch and reused after that; only setLeftDotVisible clears it, so
     * it is recomputed on the next touch.
     */
    public RectF touchRect;

    public MenuView(Context context) {
        this(context, null, true, false, false);
    }

    public MenuView(Context context, boolean showText) {
        this(context, null, showText, false, false);
    }

    public MenuView(Context context, boolean showText, boolean hideIcon) {
        this(context, null, showText, hideIcon, false);
    }

    public MenuView(Context context, boolean showText, boolean hideIcon, boolean keepNewTagSpace) {
        this(context, null, showText, hideIcon, keepNewTagSpace);
    }

    public MenuView(Context context, AttributeSet attrs) {
        this(context, attrs, true, false, false);
    }

    public MenuView(Context context, AttributeSet attrs, boolean showText, boolean hideIcon, boolean keepNewTagSpace) {
        super(context, attrs);
        this.showText = showText;
        this.hideIcon = hideIcon;
        this.keepNewTagSpace = keepNewTagSpace;
        init(context);
    }

    private RectF getTouchRect() {
        if (touchRect == null) {
            touchRect = new RectF();
            // With no icon, the target is the label padded by 2dp; with an icon, it is the icon
            // padded by 30dp, extending down to the label's bottom when text shows. Each edge is
            // clamped to the view, e.g. with 30px padding and the icon's left at 20, left becomes
            // max(0, -10) = 0.
            if (topIcon.getVisibility() == View.GONE) {
                int padding = ScreenUtils.dpToPx(2f);
                touchRect.left = Math.max(0, textView.getLeft() - padding);
                touchRect.top = Math.max(0, textView.getTop() - padding);
                touchRect.right = Math.min(textView.getRight() + padding, getWidth());
                touchRect.bottom = Math.min(textView.getBottom() + padding, getHeight());
            } else {
                int padding = ScreenUtils.dpToPx(30f);
                touchRect.left = Math.max(0, topIcon.getLeft() - padding);
                touchRect.top = Math.max(0, topIcon.getTop() - padding);
                touchRect.right = Math.min(topIcon.getRight() + padding, getWidth());
                touchRect.bottom = Math.min((showText ? textView : topIcon).getBottom() + padding, getHeight());
            }
        }
        return touchRect;
    }

    public final void init(Context context) {
        // The children must be found before the updates below, since all of them dereference these
        // views.
        ViewInflater.inflate(context, R.layout.view_menu, this);
        topIcon = findViewById(R.id.iv_top_icon);
        textView = findViewById(R.id.tv_text);
        editDot = findViewById(R.id.iv_edit_dot);
        proIcon = findViewById(R.id.iv_pro);
        selectedView = findViewById(R.id.selectedView);
        leftDotView = findViewById(R.id.leftDotView);
        rightDotView = findViewById(R.id.rightDotView);
        arrowIcon = findViewById(R.id.ivArrow);
        newTagIcon = findViewById(R.id.iv_new_tag);
        downloadIcon = findViewById(R.id.iv_download_icon);
        updateTextSize();
        updateTextVisibility();
        setBackgroundColor(Color.TRANSPARENT);

        updateLayoutParams();
    }

    public void resetTopIconMargins() {
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) topIcon.getLayoutParams();
        layoutParams.topMargin = 0;
        // 0 is ConstraintLayout's parent id, so the icon's bottom is tied to the parent's bottom,
        // with no top margin.
        layoutParams.bottomToBottom = 0;
        topIcon.setLayoutParams(layoutParams);
    }

    public final void updateLayoutParams() {
        if (hideIcon) {
            // top icon
            topIcon.setVisibility(View.GONE);
            // text view
            ConstraintLayout.LayoutParams textLayoutParams = (ConstraintLayout.LayoutParams) textView.getLayoutParams();
            // Unlinking the label from the icon and tying its top and bottom to the parent (id 0)
            // centers it vertically.
            textLayoutParams.topToBottom = ConstraintLayout.LayoutParams.UNSET;
            textLayoutParams.topToTop = 0;
            textLayoutParams.bottomToBottom = 0;
            textView.setLayoutParams(textLayoutParams);
            // new tag
            ConstraintLayout.LayoutParams newTagLayoutParams = (ConstraintLayout.LayoutParams) newTagIcon.getLayoutParams();
            // Anchors the tag to the label's top-end corner; the negative margins pull it back
            // over that corner.
            newTagLayoutParams.startToEnd = R.id.tv_text;
            newTagLayoutParams.bottomToTop = R.id.tv_text;
            newTagLayoutParams.setMarginStart(ScreenUtils.dpToPx(-13f));
            newTagLayoutParams.bottomMargin = ScreenUtils.dpToPx(-9f);
            newTagIcon.setLayoutParams(newTagLayoutParams);
        } else {
            // top icon
            topIcon.setVisibility(View.VISIBLE);
            // new tag
            ConstraintLayout.LayoutParams newTagLayoutParams = (ConstraintLayout.LayoutParams) newTagIcon.getLayoutParams();
            // With an icon, the tag sits on the icon's top-end corner, using larger negative
            // offsets.
            newTagLayoutParams.startToEnd = R.id.iv_top_icon;
            newTagLayoutParams.bottomToTop = R.id.iv_top_icon;
            newTagLayoutParams.setMarginStart(ScreenUtils.dpToPx(-21f));
            newTagLayoutParams.bottomMargin = ScreenUtils.dpToPx(-22f);
            newTagIcon.setLayoutParams(newTagLayoutParams);
        }
        // Only swaps between GONE and INVISIBLE; a VISIBLE tag is left as is, so this never shows
        // or hides it.
        if (keepNewTagSpace) {
            if (newTagIcon.getVisibility() == View.GONE) {
                newTagIcon.setVisibility(View.INVISIBLE);
            }
        } else {
            if (newTagIcon.getVisibility() == View.INVISIBLE) {
                newTagIcon.setVisibility(GONE);
            }
        }
    }

    public void updateTextSize() {
        float screenRatio = ScreenUtils.getScreenRatio();
        float textSize = ScreenUtils.spToPx(12f);
        if (hideIcon) {
            textSize = ScreenUtils.spToPx(14f);
        }
        // shrink the text proportionally on screens below the reference ratio
        if (screenRatio < 27 * 1f / 11) {
            textSize = textSize * (screenRatio / (27 * 1f / 11));
        }
        // Applied in pixels, since the size has already been converted from sp.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    public void setArrowVisible(boolean visible) {
        arrowIcon.setVisibility(visible ? VISIBLE : GONE);
        // In text-only mode the icon goes GONE while the arrow shows; otherwise it goes INVISIBLE,
        // keeping its space. Hiding the arrow sets the icon VISIBLE in both modes.
        if (hideIcon) {
            topIcon.setVisibility(visible ? View.GONE : View.VISIBLE);
        } else {
            topIcon.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
        }
    }

    public void setEditDotVisible(boolean visible) {
        editDot.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    public ImageView getTopIv() {
        return topIcon;
    }

    public void setLeftDotVisible(boolean visible) {
        // Drops the cached touch rectangle so it is rebuilt on the next touch.
        touchRect = null;
        leftDotView.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setNewTagVisible(boolean visible) {
        if (visible) {
            newTagIcon.setVisibility(View.VISIBLE);
        } else {
            // A hidden tag keeps its space only when keepNewTagSpace is set.
            newTagIcon.setVisibility(keepNewTagSpace ? View.INVISIBLE : View.GONE);
        }
    }

    public void setProVisible(boolean visible) {
        proIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setRightDotVisible(boolean visible) {
        rightDotView.setVisibility(visible ? VISIBLE : GONE);
    }

    public final void startRotate(View v) {
        // A rotation that has already started is left alone, so repeated calls don't restart it.
        if (v.getAnimation() != null) {
            if (v.getAnimation().hasStarted()) {
                return;
            }
        }
        v.clearAnimation();
        Animation rotate = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(1000);
        // One second per turn around the view's center, repeated 1000 times after the first.
        rotate.setRepeatCount(1000);
        v.startAnimation(rotate);
    }

    public final void updateTextVisibility() {
        textView.setVisibility(showText ? View.VISIBLE : View.GONE);
        if (!showText) {
            // Without a label the edit dot is hidden too; showing text again does not bring it
            // back, only setEditDotVisible does.
            editDot.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Rejecting ACTION_DOWN outside the rectangle means this view does not take the gesture,
        // so later events of that gesture are not delivered here.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && !getTouchRect().contains(event.getX(), event.getY())) {
            return false;
        }
        return super.onTouchEvent(event);
    }

    /**
     * -1 means no drawable set; setDrawable ignores -1 and skips reloading an id that is already
     * shown.
     */
    public int currentDrawable = -1;

    public void setDrawable(int drawable) {
        if (topIcon != null) {
            if (drawable != -1 && currentDrawable != drawable) {
                currentDrawable = drawable;
                topIcon.setImageResource(drawable);
            }
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        topIcon.setEnabled(enabled);
        textView.setEnabled(enabled);
    }

    public void setHideIcon(boolean hideIcon) {
        this.hideIcon = hideIcon;
        // Only layout and icon visibility follow the new flag; the text size chosen at
        // construction stays.
        updateLayoutParams();
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // The selection marker shows only in text-only mode.
        selectedView.setVisibility(hideIcon && selected ? VISIBLE : INVISIBLE);
        topIcon.setSelected(selected);
    }

    public void setShowText(boolean showText) {
        this.showText = showText;
        updateTextVisibility();
    }

    public void setDownloadIcon(boolean downloadVisible, boolean loadingVisible) {
        downloadIcon.setVisibility(downloadVisible ? VISIBLE : GONE);
        // The loading state doesn't depend on downloadVisible: loading selects the icon and spins
        // it, and otherwise the icon is unselected and the spin stops.
        if (loadingVisible) {
            downloadIcon.setSelected(true);
            startRotate(downloadIcon);
        } else {
            downloadIcon.setSelected(false);
            downloadIcon.clearAnimation();
        }
    }

    public void setText(String text) {
        if (textView != null) {
            textView.setText(text);
        }
    }

    public void setTextAlpha(float alpha) {
        if (textView != null) {
            textView.setAlpha(alpha);
        }
    }

    public void setTextColor(int color) {
        if (textView != null) {
            textView.setTextColor(ColorStateList.valueOf(color));
        }
    }

    public void setTextColor(ColorStateList colors) {
        if (textView != null) {
            textView.setTextColor(colors);
        }
    }

    public void setTextSize(int size) {
        // Unlike updateTextSize, this uses TextView's default sp unit and no screen-ratio scaling.
        textView.setTextSize(size);
    }

    public void setTextTransY(float textTransY) {
        if (textView != null) {
            textView.setTranslationY(textTransY);
        }
        if (editDot != null) {
            // The edit dot moves with the label so the two stay aligned.
            editDot.setTranslationY(textTransY);
        }
    }
}
