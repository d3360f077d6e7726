/*
 * Editable text view that carries what an animated template text needs: an animation name, a
 * background view, a custom drawing listener, and shadow and outline settings copied from a
 * TextElement. Several accessors return fixed values, such as zero line spacing, a black sticker
 * colour and full alpha.
 */
package com.weltetec.xt.view.template;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.weltetec.xt.bean.template.TextElement;

import app.ui.template.AnimationTextListener;

public class AnimationTextView extends AppCompatEditText {

    public AnimationTextListener customTextDraw;
    public String animationName;
    public TextAnimationBgView textBgView;

    public boolean onSuperDraw = false;

    public boolean getOnSuperDraw() {
        return onSuperDraw;
    }

    public void setOnSuperDraw(boolean onSuperDraw) {
        this.onSuperDraw = onSuperDraw;
    }

    public String getAnimationName() {
        return animationName;
    }

    public void setAnimationName(String animationName) {
        this.animationName = animationName;
    }

    public TextAnimationBgView getTextBgView() {
        return textBgView;
    }

    public void setTextBgView(TextAnimationBgView textBgView) {
        this.textBgView = textBgView;
    }

    public float getShadowSize() {
        return shadowSize;
    }

    /**
     * Overrides TextView's getter, so callers get the value copied by setShadowMessage rather than
     * the shadow set on the paint.
     */
    @Override
    public int getShadowColor() {
        return shadowColor;
    }

    public int getOutlineColor() {
        return outlineColor;
    }


    public float getOutlineSize() {
        return outlineSize;
    }

    public int getLineSpacing() {
        // Fixed at zero regardless of any line spacing set on the view.
        return 0;
    }

    public void setShadowMessage(TextElement textElement) {
        // A null element leaves the current values unchanged.
        if (textElement == null) {
            return;
        }
        shadowSize = textElement.shadowSize;
        shadowColor = textElement.shadowColor;
        outlineSize = textElement.outlineSize;
        outlineColor = textElement.outlineColor;
    }


    public int getStickerTextColor() {
        return Color.BLACK;
    }



    /**
     * Sizes stay -1 and colours stay gray until setShadowMessage copies them from a TextElement.
     */
    public float shadowSize = -1;
    public int shadowColor = Color.GRAY;

    public float outlineSize = -1;
    public int outlineColor = Color.GRAY;

    public Bitmap getTextFx() {
        return null;
    }

    public void setTextFx(Paint paint) {
    }

    public float getTextPaintAlpha() {
        return 1f;
    }

    public float getBgAlpha() {
        return 1f;
    }

    public AnimationTextListener getCustomTextDraw() {
        return customTextDraw;
    }

    public void setCustomTextDraw(AnimationTextListener customTextDraw) {
        this.customTextDraw = customTextDraw;
    }

    public int getTextLineHeight() {
        // Zero before the first layout pass; otherwise the average line height, e.g. 120 px over 3
        // lines gives 40.
        if (getLayout() == null) {
            return 0;
        }
        return getLayout().getHeight() / getLayout().getLineCount();
    }

    public AnimationTextView(Context context) {
        // The constructors forward to AppCompatEditText, covering creation in code and from XML.
        super(context);
    }

    public AnimationTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimationTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
