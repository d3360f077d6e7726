/*
 * Draws text centered near the top of a cleared canvas, sized so its height fits between 12% and
 * 33% of the canvas height. fitTextSize sets the paint size and leaves the measured bounds in
 * textBounds. Both draw and getTextHeight then read those fields, so they are shared state between
 * calls.
 */
package app.effect.text.render;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.text.TextPaint;

import com.weltetec.xt.effect.bean.EffectText;

import app.util.ScreenUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 渲染动态时间占位符的文字
 */

public class TimeTextRenderer extends BaseTextRenderer {
    public final Date date = new Date();
    /**
     * 24-hour HH:mm in Locale.US, used only to build a sample string for getTextHeight.
     */
    public final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);
    public final Rect textBounds = new Rect();
    public final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    @Override
    public void draw(Canvas canvas, String content, EffectText effectText) {
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        paint.setColor(Color.parseColor(effectText.color));
        paint.setTypeface(loadTypeface(effectText.fontPack));
        fitTextSize(canvas.getWidth(), canvas.getHeight(), effectText.fontSize, content);
        // Negating the font top places the top of the font's extent at the top margin.
        final float offsetY = -paint.getFontMetrics().top;
        canvas.drawText(content, (canvas.getWidth() - textBounds.width()) / 2f, offsetY + getTopMargin(canvas.getHeight()), paint);
    }

    /**
     * 计算渲染文字的高度
     */
    public float getTextHeight(int width, int height, int fontSize) {
        // Sizes the paint for the current time string and leaves it at that size. The result is
        // the top margin plus the font's full top-to-bottom extent.
        date.setTime(System.currentTimeMillis());
        fitTextSize(width, height, fontSize, timeFormat.format(date));
        final Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        return getTopMargin(height) - fontMetrics.top + fontMetrics.bottom;
    }

    public final void fitTextSize(int width, int height, int fontSize, String str) {
        // This 132sp pass only measures reference bounds for the aspect ratio.
        paint.setTextSize(ScreenUtils.spToPx(132f));
        paint.getTextBounds(str, 0, str.length(), textBounds);
        final float wh = width / (float) height;
        final float topMargin = getTopMargin(height);
        // expectedH is the band from the 12% margin to the 33% line, e.g. 210 px on a 1000-px
        // canvas.
        final float sw, expectedH = getThirdOfHeight(height) - topMargin;
        if (wh > 0.75f) {//宽高比大于3/4时按高度确定字号
            final float w = height * 0.11f;
            sw = Math.min(w, expectedH) * (textBounds.width() / (float) textBounds.height()) / textBounds.width();
            paint.setTextSize(ScreenUtils.spToPx(fontSize) * sw);
            paint.getTextBounds(str, 0, str.length(), textBounds);
        } else {
            // Narrow canvases aim for 75% of the width. For example, width 600, height 1000 and
            // reference bounds 400×100 give h = 112.5, which is under 210, so the scale is 1.125;
            // a taller result is capped by scaling to expectedH instead.
            final float w = width * 0.75f;
            final float h = w / (textBounds.width() / (float) textBounds.height());
            final float sh;
            if (h > expectedH) {
                sh = expectedH / textBounds.height();
                sw = w / (expectedH * textBounds.width() / (float) textBounds.height()) / textBounds.width() * expectedH * textBounds.width() / (float) textBounds.height();
            } else {
                sh = w / (textBounds.width() / (float) textBounds.height()) / textBounds.height();
            }
            paint.setTextSize(ScreenUtils.spToPx(fontSize) * sh);
            paint.getTextBounds(str, 0, str.length(), textBounds);
        }
    }

    public final float getThirdOfHeight(int height) {
        return height * 0.33f;
    }

    public final float getTopMargin(float height) {
        return height * 0.12f;
    }
}
