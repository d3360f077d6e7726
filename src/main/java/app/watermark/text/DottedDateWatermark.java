/*
 * Draws the timestamp as a two-digit year, month and day separated by dots, in an amber tone and
 * rotated a quarter turn, then uploads it as a GL texture. Render returns the texture id, or -1
 * when the bitmap is unusable.
 */
package app.watermark.text;

import android.graphics.Color;
import android.graphics.PorterDuff;

import com.weltetec.xt.effect.bean.EffectText;
import com.weltetec.xt.util.BitmapUtil;

import app.gl.GlUtil;
import app.util.ScreenUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DottedDateWatermark extends BaseTextWatermark {

    public DottedDateWatermark(EffectText effectText, int width, int height) {
        super(effectText, width, height);
    }

    public int render() {
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        if (!BitmapUtil.isBitmapValid(bitmap)) {
            return -1;
        }
        drawDateText(formatDate());
        textureId = GlUtil.loadTexture(bitmap, textureId, false);
        return textureId;
    }

    public final void drawDateText(final String str) {
        paint.setColor(Color.parseColor("#FBC86D"));
        // Letter spacing and text size are set before measureText so the measured width includes
        // both.
        paint.setLetterSpacing(0.2f);
        float ratio = 1080f / size.getWidth();
        paint.setTextSize(((float) ScreenUtils.dpToPx(15f)) / ratio);

        float textLength = paint.measureText(str);
        // After the rotation x runs along the image height, so the text's end sits 50dp, scaled,
        // short of the bottom edge.
        int x = (int) (this.size.getHeight() - ScreenUtils.dpToPx(50f) / ratio - textLength);
        int y = (int) (ScreenUtils.dpToPx(25f) / ratio - 169f / ratio);

        canvas.save();
        canvas.rotate(90f);
        canvas.drawText(str, x, y, paint);
        canvas.restore();
    }

    public final String formatDate() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yy.MM.dd", Locale.US);
        return simpleDateFormat.format(new Date(this.effectText.timestamp));
    }
}
