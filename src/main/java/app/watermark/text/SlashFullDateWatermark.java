/*
 * Draws the timestamp as a four-digit year, month and day separated by slashes, unrotated in the
 * lower-right area. It then uploads the bitmap as a GL texture, or returns -1 instead when the
 * bitmap is unusable.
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

public class SlashFullDateWatermark extends BaseTextWatermark {
    public SlashFullDateWatermark(EffectText effectText, int width, int height) {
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

    public final void drawDateText(final String date) {
        paint.setColor(Color.parseColor("#FBC86D"));
        paint.setLetterSpacing(0.2f);
        float ratio = 1080f / size.getWidth();
        paint.setTextSize(((float) ScreenUtils.dpToPx(15f)) / ratio);

        float textLength = paint.measureText(date);
        // Unlike the font size, the 30dp right margin and the 37dp bottom offset are not divided
        // by ratio, so they stay at device pixel values whatever the bitmap size.
        int x = (int) (this.size.getWidth() - ScreenUtils.dpToPx(30f) - textLength);
        int y = this.size.getHeight() - ScreenUtils.dpToPx(37f);
        canvas.drawText(date, x, y, paint);
    }

    public final String formatDate() {
        // Locale.US keeps the digits ASCII whatever the device locale is.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
        return simpleDateFormat.format(new Date(this.effectText.timestamp));
    }
}
