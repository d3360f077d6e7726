package com.weltetec.xt.view.template;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;

import com.weltetec.xt.bean.template.TextElement;

import java.io.File;
import java.util.Locale;

import app.config.TemplateManager;
import app.util.FontManager;

/**
 * The text of a template element: its placeholder text in the element's font, size, colour and
 * alignment. A fontFx or fontBack naming a ".webp" (downloaded under fonttexture_webp/) fills the
 * letters or, with setDrawBg(true), the background with that texture; otherwise they are colours.
 */
public class ShaderTextView extends AnimationTextView {
    public TextElement textElement;
    public float designScale = 1f;
    public boolean drawBg;
    public boolean animationPlay;
    public Bitmap fxBitmap;
    public Bitmap bgBitmap;
    public final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF bgRect = new RectF();

    public ShaderTextView(Context context) {
        super(context);
        setBackground(null);
        setPadding(0, 0, 0, 0);
    }

    public void setTextElement(TextElement textElement, float designScale) {
        this.textElement = textElement;
        this.designScale = designScale;
        setShadowMessage(textElement);
        refreshText();
    }

    public TextElement getTextElement() {
        return textElement;
    }

    /** Applies the element again, e.g. after its text or style was edited. */
    public void refreshText() {
        TextElement e = textElement;
        if (e == null) {
            return;
        }
        String text = e.palceHolder == null ? "" : e.palceHolder;
        if ("upper".equals(e.textFontUpperLower)) {
            text = text.toUpperCase(Locale.ROOT);
        } else if ("lower".equals(e.textFontUpperLower)) {
            text = text.toLowerCase(Locale.ROOT);
        }
        setText(text);
        setTextSize(TypedValue.COMPLEX_UNIT_PX, e.fontSize * designScale);
        if (!TextUtils.isEmpty(e.fontName)) {
            setTypeface(FontManager.getInstance().loadTypeface(e.fontName));
        }
        setLineSpacing(e.lineSpacing * designScale, 1f);
        int align = "left".equals(e.textAlignment) ? Gravity.START
                : "right".equals(e.textAlignment) ? Gravity.END : Gravity.CENTER_HORIZONTAL;
        setGravity(align | Gravity.CENTER_VERTICAL);
        int color = parseColor(e.textColor, parseColor(e.fontFx, Color.BLACK));
        setTextColor(Color.argb(Math.round(255 * e.textAlpha), Color.red(color), Color.green(color), Color.blue(color)));
        fxBitmap = loadTexture(e.fontFx);
        bgBitmap = loadTexture(e.fontBack);
        getPaint().setShader(fxBitmap == null ? null
                : new BitmapShader(fxBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
        requestLayout();
        invalidate();
    }

    public void setTextSizeForResult(float textSize) {
        setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    public void setDrawBg(boolean drawBg) {
        this.drawBg = drawBg;
        invalidate();
    }

    public void setAnimationPlay(boolean animationPlay) {
        this.animationPlay = animationPlay;
    }

    @Override
    public Bitmap getTextFx() {
        return fxBitmap;
    }

    @Override
    public float getTextPaintAlpha() {
        return textElement == null ? 1f : textElement.textAlpha;
    }

    @Override
    public float getBgAlpha() {
        return textElement == null ? 1f : textElement.backgroundAlpha;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (drawBg && textElement != null) {
            bgRect.set(0, 0, getWidth(), getHeight());
            bgPaint.setAlpha(Math.round(255 * getBgAlpha()));
            if (bgBitmap != null) {
                canvas.drawBitmap(bgBitmap, null, bgRect, bgPaint);
            } else if (parseColor(textElement.fontBack, Color.TRANSPARENT) != Color.TRANSPARENT) {
                bgPaint.setColor(parseColor(textElement.fontBack, Color.TRANSPARENT));
                bgPaint.setAlpha(Math.round(255 * getBgAlpha()));
                canvas.drawRect(bgRect, bgPaint);
            }
        }
        super.onDraw(canvas);
    }

    public static int parseColor(String value, int fallback) {
        if (TextUtils.isEmpty(value) || value.contains(".webp")) {
            return fallback;
        }
        try {
            return Color.parseColor(value);
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    public static Bitmap loadTexture(String name) {
        if (TextUtils.isEmpty(name) || !name.contains(".webp")) {
            return null;
        }
        File file = TemplateManager.resolveFile("fonttexture_webp/", name);
        return file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
    }
}
