package com.weltetec.xt.view.template;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;

import com.weltetec.xt.bean.template.TextElement;

import app.util.FontManager;

/**
 * A template's text: shows a TextElement (its text, font, size at the template's design scale,
 * colour, alignment, line spacing, alpha and outline) and draws the template's text animation and
 * background around it.
 */
public class ShaderTextView extends AnimationTextView {

    public TextElement textElement;
    public float designScale = 1f;
    /** The exported result draws the text's background view into the text itself. */
    public boolean drawBg;
    /** The template animation's draw hooks run only while it plays. */
    public boolean animationPlay = true;

    public ShaderTextView(Context context) {
        super(context);
        setBackground(null);
        setPadding(0, 0, 0, 0);
    }

    public void setTextElement(TextElement textElement, float designScale) {
        this.textElement = textElement;
        this.designScale = designScale;
        refreshText();
    }

    public TextElement getTextElement() {
        return textElement;
    }

    /**
     * Shows the element as it stands now.
     */
    public void refreshText() {
        if (textElement == null) {
            return;
        }
        setText(textElement.palceHolder);
        if (!TextUtils.isEmpty(textElement.fontName)) {
            setTypeface(FontManager.getInstance().loadTypeface(textElement.fontName));
        }
        setTextSize(TypedValue.COMPLEX_UNIT_PX, textElement.fontSize * designScale);
        if (!TextUtils.isEmpty(textElement.textColor)) {
            setTextColor(Color.parseColor(textElement.textColor));
        }
        if ("left".equals(textElement.textAlignment)) {
            setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        } else if ("right".equals(textElement.textAlignment)) {
            setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        } else {
            setGravity(Gravity.CENTER);
        }
        setLineSpacing(textElement.lineSpacing * designScale, 1f);
        setAlpha(textElement.textAlpha);
        setShadowMessage(textElement);
    }

    public void setTextSizeForResult(float textSize) {
        setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    public void setDrawBg(boolean drawBg) {
        this.drawBg = drawBg;
        invalidate();
    }

    public void setAnimationPlay(boolean play) {
        animationPlay = play;
        invalidate();
    }

    /**
     * Measures the text laid out no wider than maxWidth.
     */
    public void measureToWidth(int maxWidth) {
        setMaxWidth(maxWidth);
        measure(MeasureSpec.makeMeasureSpec(Math.max(0, maxWidth), MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (drawBg && textBgView != null) {
            textBgView.draw(canvas);
        }
        boolean hooks = animationPlay && customTextDraw != null;
        if (hooks) {
            customTextDraw.onPreDraw(canvas, this);
        }
        super.onDraw(canvas);
        if (hooks) {
            customTextDraw.onPostDraw(canvas, this);
        }
    }
}
