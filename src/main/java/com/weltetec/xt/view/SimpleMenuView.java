/*
 * A menu item built from an inflated layout: an optional top icon, a label, and small overlay
 * views for an edit dot, a pro badge, a new tag, a selection marker and a spinning download icon.
 * Three flags fixed at construction, showText, hideIcon and reserveTagSpace, decide what initViews
 * shows, how updateLayout anchors the new tag, and whether hidden tags keep their space. Presses
 * that start outside a padded rectangle around the icon, or around the label when the icon is
 * gone, are declined so that touches near the item's edges reach other views.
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

import app.util.ScreenUtils;

import com.cherisher.face.beauty.editor.R;

import ui.inflate.ViewInflater;

@SuppressLint("NonConstantResourceId")
public class SimpleMenuView extends FrameLayout {

    public ImageView topIcon;
    public TextView text;
    public ImageView editDot;

    public boolean showText;
    public boolean hideIcon;
    public int iconRes = -1;

    /**
     * Lazily built hit area in this view's coordinates. Nothing here resets it, so it reflects the
     * child positions at the first press.
     */
    public RectF touchRect;
    public ImageView proIcon;
    public boolean reserveTagSpace;
    public View selectedView;
    public ImageView newTag;
    public ImageView downloadIcon;

    public SimpleMenuView(Context context) {
        this(context, null, true, false, false);
    }

    public SimpleMenuView(Context context, boolean showText, boolean hideIcon, boolean reserveTagSpace) {
        this(context, null, showText, hideIcon, reserveTagSpace);
    }

    public SimpleMenuView(Context context, AttributeSet attrs) {
        this(context, attrs, true, false, false);
    }

    public SimpleMenuView(Context context, AttributeSet attrs, boolean showText, boolean hideIcon, boolean reserveTagSpace) {
        super(context, attrs);
        this.showText = showText;
        this.hideIcon = hideIcon;
        this.reserveTagSpace = reserveTagSpace;

        initViews(context);
    }

    private RectF getTouchRect() {
        if (touchRect == null) {
            touchRect = new RectF();
            // With the icon shown, 30 dp is added on each side, clamped to the view. For example,
            // an icon left edge of 40 px with 90 px of padding gives a left bound of max(0, -50) =
            // 0. The bottom bound uses the label when text is shown.
            if (topIcon.getVisibility() != GONE) {
                final int d30 = ScreenUtils.dpToPx(30);
                touchRect.left = Math.max(0, topIcon.getLeft() - d30);
                touchRect.top = Math.max(0, topIcon.getTop() - d30);
                touchRect.right = Math.min(topIcon.getRight() + d30, getWidth());
                touchRect.bottom = Math.min((showText ? text : topIcon).getBottom() + d30, getHeight());
            } else {
                final int d2 = ScreenUtils.dpToPx(2);
                touchRect.left = Math.max(0, text.getLeft() - d2);
                touchRect.top = Math.max(0, text.getTop() - d2);
                touchRect.right = Math.min(text.getRight() + d2, getWidth());
                touchRect.bottom = Math.min(text.getBottom() + d2, getHeight());
            }
        }
        return touchRect;
    }

    public final void initViews(Context context) {
        // The layout has to be inflated and all child references found before the update calls
        // below, which dereference them.
        ViewInflater.inflate(context, R.layout.view_simple_menu, this);
        topIcon = findViewById(R.id.iv_top_icon);
        text = findViewById(R.id.tv_text);
        editDot = findViewById(R.id.iv_edit_dot);
        proIcon = findViewById(R.id.iv_pro);
        selectedView = findViewById(R.id.selectedView);
        newTag = findViewById(R.id.iv_new_tag);
        downloadIcon = findViewById(R.id.iv_download_icon);

        updateTextSize();
        updateTextVisibility();
        setBackgroundColor(Color.TRANSPARENT);
        updateLayout();
    }

    public void resetTopIconMargins() {
        final ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) topIcon.getLayoutParams();
        layoutParams.topMargin = 0;
        // 0 is ConstraintLayout's PARENT_ID, so this pins the icon's bottom to the parent's bottom
        // with no top margin.
        layoutParams.bottomToBottom = 0;
        topIcon.setLayoutParams(layoutParams);
    }

    public final void updateLayout() { // anchors the new tag to the text when the icon is hidden, otherwise to the top icon
        if (hideIcon) {
            topIcon.setVisibility(GONE);
            final ConstraintLayout.LayoutParams textParams = (ConstraintLayout.LayoutParams) text.getLayoutParams();
            // -1 clears the old top-to-icon link. The label is then pinned to the parent's top and
            // bottom, which centres it vertically.
            textParams.topToBottom = -1;
            textParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
            textParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
            text.setLayoutParams(textParams);
            final ConstraintLayout.LayoutParams tagParams = (ConstraintLayout.LayoutParams) newTag.getLayoutParams();
            tagParams.startToEnd = R.id.tv_text;
            tagParams.bottomToTop = R.id.tv_text;
            // Negative margins pull the tag back over the corner of its anchor so that it overlaps
            // it rather than sitting beside it.
            tagParams.setMarginStart(ScreenUtils.dpToPx(-13));
            tagParams.bottomMargin = ScreenUtils.dpToPx(-9);
            newTag.setLayoutParams(tagParams);
        } else {
            topIcon.setVisibility(VISIBLE);
            final ConstraintLayout.LayoutParams tagParams = (ConstraintLayout.LayoutParams) newTag.getLayoutParams();
            tagParams.startToEnd = R.id.iv_top_icon;
            tagParams.bottomToTop = R.id.iv_top_icon;
            tagParams.setMarginStart(ScreenUtils.dpToPx(-21));
            tagParams.bottomMargin = ScreenUtils.dpToPx(-22);
            newTag.setLayoutParams(tagParams);
        }
        // INVISIBLE keeps the tag's space in the layout and GONE collapses it. The tag is only
        // switched between these two, so a VISIBLE tag stays visible.
        if (reserveTagSpace) {
            if (newTag.getVisibility() == GONE) {
                newTag.setVisibility(INVISIBLE);
            }
        } else {
            if (newTag.getVisibility() == INVISIBLE) {
                newTag.setVisibility(GONE);
            }
        }
    }

    public void updateTextSize() {
        final float screenRatio = ScreenUtils.getScreenRatio();
        final float s12 = ScreenUtils.spToPx(12);
        // The base size is 12 sp, or 14 sp for text-only items.
        float textSize = s12;
        if (hideIcon) {
            final float s14 = ScreenUtils.spToPx(14);
            textSize = s14;
        }
        // Below the 2.4545455 threshold, the size shrinks in proportion. For example, a
        // ScreenUtils.getScreenRatio value of 2.0 scales 12 sp by about 0.815, to roughly 9.8 sp.
        if (screenRatio < 2.4545455f) {
            textSize = textSize * (screenRatio / 2.4545455f);
        }
        // The size is given in px because it was already converted from sp above.
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    public void setDownloading(boolean isDownloading, boolean spinning) {
        downloadIcon.setVisibility(isDownloading ? VISIBLE : GONE);
        // Spinning is set independently of visibility. The selected state lets the icon's drawable
        // show a different look while it spins.
        if (spinning) {
            downloadIcon.setSelected(true);
            spinView(downloadIcon);
        } else {
            downloadIcon.setSelected(false);
            downloadIcon.clearAnimation();
        }
    }

    public void setEditDotVisible(boolean visible) {
        editDot.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setNewTagVisible(boolean visible) {
        if (visible) {
            newTag.setVisibility(VISIBLE);
        } else {
            // When reserveTagSpace is set, a hidden tag keeps its space so that neighbouring
            // layout does not shift.
            newTag.setVisibility(reserveTagSpace ? INVISIBLE : GONE);
        }
    }

    public ImageView getTopIv() {
        return topIcon;
    }

    public void setProVisible(boolean visible) {
        // A hidden badge still keeps its space, because INVISIBLE is used rather than GONE.
        proIcon.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    public final void spinView(View view) {
        // A rotation is only started when none is attached or the attached one has not started, so
        // repeated calls do not restart the spin.
        if (view.getAnimation() == null || !view.getAnimation().hasStarted()) {
            view.clearAnimation();
            RotateAnimation rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setDuration(1000);
            // Each turn takes one second about its centre, repeated 1000 more times.
            rotateAnimation.setRepeatCount(1000);
            view.startAnimation(rotateAnimation);
        }
    }

    public final void updateTextVisibility() {
        text.setVisibility(showText ? VISIBLE : GONE);
        if (!showText) {
            // The edit dot is tied to the label, so it is hidden whenever the text is.
            editDot.setVisibility(GONE);
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Only the down event is checked. Returning false there means this view gets no
            // further events of that gesture.
            if (!getTouchRect().contains(event.getX(), event.getY())) {
                return false;
            }
        }
        return super.onTouchEvent(event);
    }

    public void setDrawable(int resId) {
        // iconRes starts at -1, so the first real resource is always applied. Setting the same
        // resource again is skipped.
        if (topIcon != null && resId != -1 && iconRes != resId) {
            iconRes = resId;
            topIcon.setImageResource(resId);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        topIcon.setEnabled(enabled);
        text.setEnabled(enabled);
    }

    public void setHideIcon(boolean hide) {
        hideIcon = hide;
        // This re-anchors the layout but does not call updateTextSize, so the text size chosen at
        // construction stays.
        updateLayout();
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // The selection marker is only shown for text-only items. Items with an icon signal
        // selection through the icon's selected state.
        selectedView.setVisibility(hideIcon && selected ? VISIBLE : INVISIBLE);
        topIcon.setSelected(selected);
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

    public void setTextAlpha(float alpha) {
        if (text != null) {
            text.setAlpha(alpha);
        }
    }

    public void setTextColor(int color) {
        if (text != null) {
            text.setTextColor(ColorStateList.valueOf(color));
        }
    }

    public void setTextColor(ColorStateList color) {
        if (text != null) {
            text.setTextColor(color);
        }
    }

    public void setTextSize(int size) {
        // Uses TextView's default unit, sp, unlike updateTextSize, which sets px.
        text.setTextSize(size);
    }

    public void setTextTransY(float val) {
        if (text != null) {
            text.setTranslationY(val);
        }
        if (editDot != null) {
            // The edit dot is moved together with the label so that it stays beside it.
            editDot.setTranslationY(val);
        }
    }
}
