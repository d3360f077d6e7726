/*
 * A floating progress bubble: a background image with a text label, which its owner positions
 * through placeAt with absolute X and Y. setProgress and setProgressString set the text and pick
 * the background, switching to a wider one for text of six or more characters. measureBubbleWidth
 * and setWidth size the bubble from a baseline text width that resetTextWidth clears.
 */
package com.weltetec.xt.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.cherisher.face.beauty.editor.R;

import app.util.ScreenUtils;

public class BubbleView extends ConstraintLayout {
    public ImageView bubbleImage;
    public TextView progressText;
    /**
     * Text width recorded at the first measurement after a reset; 0 means none has been recorded
     * yet.
     */
    public float cachedTextWidth;
    /**
     * The background currently shown, tracked so setImageResource runs only when it changes.
     */
    public int bubbleDrawableRes = R.drawable.cam_tips_bg;

    public ConstraintLayout rootLayout;

    public BubbleView(Context context) {
        this(context, null);
    }

    public BubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_bubble, this, true);
        bindViews();
    }

    public final void bindViews() {
        rootLayout = findViewById(R.id.clRoot);
        bubbleImage = findViewById(R.id.ivBubble);
        progressText = findViewById(R.id.tvProgress);
    }

    /**
     * The width is the larger of the baseline plus 20dp and the current text width, plus 6dp on
     * each side. Example with 20dp = 50px and 6dp = 15px: a baseline of 40 gives max(90, 40) + 30
     * = 120, and a later 100px text gives max(90, 100) + 30 = 130.
     */
    public float measureBubbleWidth() {
        String text = "" + progressText.getText();
        float paddingStep = ScreenUtils.dpToPx(20);
        float textWidth = progressText.getPaint().measureText(text);
        if (cachedTextWidth == 0) {
            cachedTextWidth = textWidth;
        }
        float bubbleWidth = Math.max(cachedTextWidth + paddingStep, textWidth);
        float edgePaddingStep = ScreenUtils.dpToPx(6);
        bubbleWidth += edgePaddingStep * 2;
        return bubbleWidth;
    }

    public void resetTextWidth() {
        cachedTextWidth = 0;
    }

    /**
     * setX and setY position the bubble by translation, and params are created when the view has
     * none yet.
     */
    public void placeAt(int x, int y, int width, int height) {
        setX(x);
        setY(y);
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        layoutParams.width = width;
        layoutParams.height = height;
        setLayoutParams(layoutParams);
    }

    public void setProgress(int progress) {
        // Positive values get a leading plus; zero shows 0 and negative values keep their minus
        // sign.
        String text = (progress > 0 ? "+" : "") + progress;
        progressText.setText(text);
        if (bubbleDrawableRes != R.drawable.cam_tips_bg) {
            bubbleDrawableRes = R.drawable.cam_tips_bg;
            bubbleImage.setImageResource(R.drawable.cam_tips_bg);
        }
    }

    /**
     * Six or more characters switch to the wider cam_tips_bg3 background, and shorter text goes
     * back to cam_tips_bg.
     */
    public void setProgressString(String text) {
        progressText.setText(text);
        if (text.length() >= 6) { // 超过五位数字也展示
            if (bubbleDrawableRes != R.drawable.cam_tips_bg3) {
                bubbleDrawableRes = R.drawable.cam_tips_bg3;
                bubbleImage.setImageResource(R.drawable.cam_tips_bg3);
            }
        } else {
            if (bubbleDrawableRes != R.drawable.cam_tips_bg) {
                bubbleDrawableRes = R.drawable.cam_tips_bg;
                bubbleImage.setImageResource(R.drawable.cam_tips_bg);
            }
        }
    }

    public void setProgressTextColor(String colorStr) {
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
        progressText.setTextColor(Color.parseColor(colorStr));
    }

    /**
     * Applies the width both to this view and to the inflated clRoot layout inside it.
     */
    public void setWidth(int width) {
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        layoutParams.width = width;
        setLayoutParams(layoutParams);

        layoutParams = rootLayout.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        layoutParams.width = width;
        rootLayout.setLayoutParams(layoutParams);
    }
}
