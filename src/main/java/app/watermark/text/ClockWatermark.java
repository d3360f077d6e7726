/*
 * Renders the timestamp as a 24-hour clock with seconds in the lower-right area, as light text
 * with a dark drop shadow. It uploads the bitmap as a GL texture through the same clear, draw and
 * load sequence as the other watermarks.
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

public class ClockWatermark extends BaseTextWatermark {

    public ClockWatermark(EffectText effectText, int width, int height) {
        super(effectText, width, height);
    }

    @Override
    public void release() {
        super.release();
    }

    public int render() {
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        if (!BitmapUtil.isBitmapValid(bitmap)) {
            return -1;
        }
        drawClock(formatClock());
        textureId = GlUtil.loadTexture(bitmap, textureId, false);
        return textureId;
    }

    public final void drawClock(final String timeMonth) {
        paint.setColor(Color.parseColor("#f5ebd1"));
        // The shadow stays on the shared paint after this call: a 2-pixel blur, offset 3 pixels
        // right and 1 pixel down.
        paint.setShadowLayer(2, 3, 1, Color.parseColor("#000000"));
        float ratio = 1080f / size.getWidth();
        paint.setTextSize(((float) ScreenUtils.dpToPx(20f)) / ratio);

        float textLength = paint.measureText(timeMonth);
        // Right-aligns the text so it ends 20dp, scaled by ratio, from the right edge. Measuring
        // after the size is set keeps textLength consistent with what is drawn.
        int x = (int) (this.size.getWidth() - ScreenUtils.dpToPx(20f) / ratio - textLength);
        int y = (int) (this.size.getHeight() - 169f / ratio + ScreenUtils.dpToPx(20f) / ratio);
        canvas.drawText(timeMonth, x, y, paint);
    }

    public final String formatClock() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
        return simpleDateFormat.format(new Date(this.effectText.timestamp));
    }
}
