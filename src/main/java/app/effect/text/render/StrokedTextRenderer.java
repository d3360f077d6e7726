/*
 * Draws styled text with an optional shadow and outline, at a position and rotation taken from the
 * EffectText, scaling every size by canvas width over 1080. The text is drawn twice at the same
 * point, outline first and then fill, so the fill color sits on top of the outline.
 */
package app.effect.text.render;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.text.TextPaint;
import android.text.TextUtils;

import com.weltetec.xt.effect.bean.EffectText;

import app.util.ScreenUtils;

/**
 * 渲染有边框的文字
 */

public class StrokedTextRenderer extends BaseTextRenderer {
    public Paint paint;

    public StrokedTextRenderer() {
        paint = new TextPaint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
    }

    @Override
    public void draw(Canvas canvas, String content, EffectText effectText) {
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        // 标准尺寸为1080，根据画布宽度确定缩放比例
        float scale = canvas.getWidth() / 1080f;

        // For example, on a 540-px-wide canvas scale is 0.5, so a fontSize of 20 gives half of
        // dpToPx(20).
        paint.setTextSize(ScreenUtils.dpToPx(effectText.fontSize) * scale);
        paint.setTypeface(loadTypeface(effectText.fontPack));

        // 设置字间距
        paint.setLetterSpacing(effectText.letterSpace);

        // 设置阴影
        if (!TextUtils.isEmpty(effectText.shadowColor)) {
            paint.setShadowLayer(effectText.shadowRadius * scale, effectText.shadowDx * scale, effectText.shadowDY * scale,
                    Color.parseColor(effectText.shadowColor));
        } else {
            // The paint is reused across draws, so the shadow must be cleared or a previous text's
            // shadow would carry over.
            paint.clearShadowLayer();
        }

        final float textWidth = paint.measureText(content);
        final float drawX = getHorizontalOffset(canvas, effectText, textWidth) + effectText.relX * scale;
        final float drawY = getVerticalOffset(canvas, effectText, textWidth) + effectText.relY * scale;

        // Rotation is about the drawing point, and save/restore keeps it from affecting later
        // drawing on this canvas.
        canvas.save();
        canvas.rotate(effectText.rotation, drawX, drawY);

        // 先绘制描边
        if (!TextUtils.isEmpty(effectText.strokeColor)) {
            paint.setStrokeWidth(ScreenUtils.dpToPx(effectText.strokeWidth) * scale);
            paint.setColor(Color.parseColor(effectText.strokeColor));
            canvas.drawText(content, drawX, drawY, paint);
            // Resetting the width keeps the fill pass from growing the glyphs by the stroke width.
            paint.setStrokeWidth(0);
        }

        // 绘制字体颜色
        paint.setColor(Color.parseColor(effectText.color));
        canvas.drawText(content, drawX, drawY, paint);

        canvas.restore();
    }

    /**
     * Bit 2 of direction moves the anchor to the right edge, and bit 2 of marginDir shifts it left
     * by the text width. With both set on a 1080-px canvas, x is 1080 − textWidth before relX is
     * added.
     */
    public final float getHorizontalOffset(Canvas canvas, EffectText effectText, float textWidth) {
        float offset = 0;
        if ((effectText.direction & 2) == 2) {
            offset += canvas.getWidth();
        }

        if ((effectText.marginDir & 2) == 2) {
            offset -= textWidth;
        }

        return offset;
    }

    /**
     * Bit 1 of direction moves the anchor down by the canvas height.
     */
    public final float getVerticalOffset(Canvas canvas, EffectText effectText, float textWidth) {
        float offset = 0;
        if ((effectText.direction & 1) == 1) {
            offset += canvas.getHeight();
        }

        if ((effectText.marginDir & 1) == 1) {
            offset -= textWidth;
        }

        return offset;
    }
}
