/*
 * Draws the timestamp as a curly-apostrophe two-digit year, then month and day, rotated a quarter
 * turn onto the base class's transparent bitmap, and uploads it as a GL texture. Each render
 * clears the bitmap, formats the date, draws it and returns the texture id, or -1 when the bitmap
 * is unusable.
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

public class ApostropheDateWatermark extends BaseTextWatermark {

    public ApostropheDateWatermark(EffectText effectText, int width, int height) {
        super(effectText, width, height);
    }

    public int render() {
        // Clearing first keeps the previous frame's text from showing under the new one.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        if (!BitmapUtil.isBitmapValid(bitmap)) {
            return -1;
        }
        drawDateText(formatDate());
        textureId = GlUtil.loadTexture(bitmap, textureId, false);
        return textureId;
    }

    public final void drawDateText(final String date) {
        paint.setColor(Color.parseColor("#FBA800"));
        paint.setLetterSpacing(0.2f);
        // fitSize keeps the width at or below 1080, so ratio is at least 1; a 540-wide bitmap
        // gives ratio 2 and halves every dp-based size.
        float ratio = 1080f / size.getWidth();
        paint.setTextSize(((float) ScreenUtils.dpToPx(15f)) / ratio);

        float textLength = paint.measureText(date);
        // After the 90-degree rotation the baseline runs down the image, so x is measured along
        // the height and leaves the text's end 15dp, scaled, short of the bottom edge.
        int x = (int) (this.size.getHeight() - ScreenUtils.dpToPx(15f) / ratio - textLength);
        int y = (int) (ScreenUtils.dpToPx(30f) / ratio - 169f / ratio);

        canvas.save();
        canvas.rotate(90f);
        canvas.drawText(date, x, y, paint);
        canvas.restore();
    }

    public final String formatDate() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("\u2019yy MM dd", Locale.US);
        return simpleDateFormat.format(new Date(this.effectText.timestamp));
    }
}
