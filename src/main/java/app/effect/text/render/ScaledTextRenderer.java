/*
 * Draws one line of text, horizontally centered near the top of a cleared canvas, at a size that
 * scales with the canvas. It first measures the text at a 26sp reference size to learn its aspect
 * ratio. It then sets the real size from effectText.fontSize and the canvas shape.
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

/**
 * 渲染等比例缩放的文字
 */

public class ScaledTextRenderer extends BaseTextRenderer {
    public final Rect textBounds = new Rect();
    public final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    @Override
    public void draw(Canvas canvas, String content, EffectText effectText) {
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        paint.setColor(Color.parseColor(effectText.color));
        paint.setTypeface(loadTypeface(effectText.fontPack));

        paint.setTextSize(ScreenUtils.spToPx(26f));
        paint.getTextBounds(content, 0, content.length(), textBounds);

        final float wh = canvas.getWidth() / (float) canvas.getHeight();
        final float topMargin = canvas.getHeight() * 0.12f;

        // Wide canvases give spToPx(fontSize) × 0.042·height / reference height. Otherwise the
        // size is spToPx(fontSize) × 0.7·width / reference width; for example, a 1000-px-wide
        // canvas with a 350-px reference width gives twice spToPx(fontSize).
        if (wh > 0.75f) {//宽高比大于3/4时按高度确定字号
            final float w = canvas.getHeight() * 0.042f;
            final float sw = w * (textBounds.width() / (float) textBounds.height());
            paint.setTextSize(ScreenUtils.spToPx(effectText.fontSize) * (sw / textBounds.width()));
            paint.getTextBounds(content, 0, content.length(), textBounds);
        } else {
            final float w = canvas.getWidth() * 0.7f;
            final float h = w / (textBounds.width() / (float) textBounds.height());
            paint.setTextSize(ScreenUtils.spToPx(effectText.fontSize) * (h / textBounds.height()));
            paint.getTextBounds(content, 0, content.length(), textBounds);
        }
        final float offsetY = paint.getFontMetrics().bottom;
        canvas.drawText(content, (canvas.getWidth() - textBounds.width()) / 2f, topMargin + offsetY, paint);
    }
}
